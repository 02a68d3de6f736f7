/*
 * Keeps one SQLite store for the signed-in user's profile, the contact list, each contact's
 * emails, phones and skills, contact activities, queued card-share requests and offline
 * statistics, and converts model objects to and from its rows. The helper's own
 * getWritableDatabase call only runs table creation or migration. After that, every method works
 * on a single connection opened from the recorded path and cached in the db field, which all
 * callers of the singleton share. ContactInfo rows with a non-null rippleId are treated as ripple
 * users, and their Email, PhoneNumber and Skill rows are linked by rippleId. Rows with a null
 * rippleId are local contacts, and their Email and PhoneNumber rows are linked through eId and
 * pId, which hold the contact's objectID. Read methods build each contact from its ContactInfo row
 * and then run one query per child table to fill its lists, while most write methods delete a
 * contact's child rows and insert the new set.
 */
package com.belrinia.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belrinia.model.RPActivity;
import com.belrinia.model.RPCardShareRequest;
import com.belrinia.model.RPEmail;
import com.belrinia.model.RPPhone;
import com.belrinia.model.RPRippleUser;
import com.belrinia.model.RPSkill;
import com.belrinia.model.RPStatistics;
import com.belrinia.utility.RPUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Instances come only from getInstance, because the constructor is private. All state lives in the
 * one shared object: the cached connection, the database path and the in-memory rippleUsers list.
 * Nothing here synchronizes access to the cached connection, so callers on several threads share
 * it as is.
 */
public class RPDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes the helper call onUpgrade with the stored version. The switch
     * there must then get a case for the previous version, or existing installs keep their old
     * schema.
     */
    private final static int DATABASE_VERSION = 6;
    private final static String DATABASE_NAME = "ripple.sqlite";
    /**
     * An in-memory list that is separate from the database. addToRippleUsersList fills it without
     * duplicates, and cleanupRippleContacts empties it. getRippleUsers and searchUsers declare
     * local lists with the same name and never touch this one.
     */
    public ArrayList<RPRippleUser> rippleUsers = new ArrayList<RPRippleUser>();
    /**
     * Holds the single instance. getInstance creates it lazily on the first call, under the class
     * lock.
     */
    private static RPDatabaseHelper sInstance = null;
    /**
     * Set once in the constructor from the helper's own database, so that
     * openDatabaseNoLocalizedCollators can reopen the same file later.
     */
    private String dbPath = null;
    /**
     * Holds the connection used by every query and write after construction. It stays null until
     * the first getSQLiteDatabase call, and most methods assign it again from that call before
     * they use it.
     */
    private SQLiteDatabase db = null;
    private Context context = null;

    /**
     * Creating the helper already touches the database file. The write-mode open below makes the
     * framework create the tables or migrate them before any other method runs. Only after that is
     * the path known for the later direct opens.
     */
    private RPDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        SQLiteDatabase db = this.getWritableDatabase(); // to fire onCreate() if
        // not referenced
        dbPath = db.getPath();
        // This releases the helper's own connection. From here on, all reads and writes go through
        // the connection cached in the db field, and onCreate and onUpgrade do not run on that
        // connection.
        close();
    }

    /**
     * Only the first call builds the instance. The context passed on later calls is ignored, so
     * the application context captured first stays in use for the life of the process.
     */
    public static synchronized RPDatabaseHelper getInstance(Context context) {
        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new RPDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }


    /**
     * Opens the recorded path directly. The only flag given is NO_LOCALIZED_COLLATORS, so the
     * connection is read-write and SQLite does not set up the locale-based LOCALIZED collation or
     * the android_metadata locale table for it. Text comparisons and ORDER BY on names therefore
     * use plain SQLite collation.
     */
    private SQLiteDatabase openDatabaseNoLocalizedCollators() {
        return SQLiteDatabase.openDatabase(dbPath, null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    /**
     * Adds a user to the in-memory list only when no entry already has an equal rippleUserId. The
     * scan is linear, so each call costs one comparison per stored user. For example, adding id
     * "7" to a list holding "3" and "7" leaves the list unchanged.
     */
    public void addToRippleUsersList(RPRippleUser rippleUser) {

        boolean isPresent = false;

        for (int nCount = 0; nCount < rippleUsers.size(); nCount++) {
            RPRippleUser user = (RPRippleUser) rippleUsers.get(nCount);

            // The comparison calls equals on the stored user's id, so every stored user must have
            // a non-null rippleUserId, or this line throws.
            if (user.getRippleUserId().equals(rippleUser.getRippleUserId())) {
                isPresent = true;
                break;
            }

        }

        if (!isPresent) {
            rippleUsers.add(rippleUser);
        }

    }

    /**
     * Opens the connection lazily on the first call and returns the same object on every later
     * call. No method in this class closes it afterwards, so it stays open for as long as the
     * singleton lives.
     */
    private SQLiteDatabase getSQLiteDatabase() {
        if (db == null) {
            db = openDatabaseNoLocalizedCollators();
        }
        return db;

    }

    /**
     * Runs only when the helper first creates the file. It builds every table with its current
     * column set, including the columns that onUpgrade adds for older installs, so a fresh install
     * never runs those migrations.
     */
    public void onCreate(SQLiteDatabase db) {
        try {
            RPUtility.CCDisplayLog("CCRPDatabaseHelper onCreate called");

            // UserInfo holds the signed-in user's own profile. getUserDetails and getCurrentUser
            // read back the last row they find here.
            db.execSQL("CREATE TABLE IF NOT EXISTS UserInfo(rippleId INTEGER,objectID TEXT,company TEXT,firstName TEXT,isSelected INTEGER,job TEXT,lastName TEXT,lastUpdated TEXT,picture TEXT,thumbnail TEXT,portfolioLink TEXT,website TEXT,skills TEXT,status TEXT,userName TEXT)");
            // ContactInfo holds both kinds of contact. A NULL rippleId marks a local contact,
            // IsSynced 0 marks a row that getContactsToSync still reports, and SearchableData is
            // the text that searchUsers matches.
            db.execSQL("CREATE TABLE IF NOT EXISTS ContactInfo(rippleId INTEGER,objectID TEXT,company TEXT,firstName TEXT,isSelected INTEGER,job TEXT,lastName TEXT,lastUpdated TEXT,picture TEXT,pictureLinkLocal TEXT,thumbnail TEXT,thumbnailLinkLocal TEXT,portfolioLink TEXT,website TEXT,skills TEXT,status TEXT,userName TEXT,isAccepted INTEGER,contactVersion TEXT,IsSynced INTEGER,SearchableData TEXT,sRippleContact INTEGER)");
            // In PhoneNumber, rippleId links a phone to a ripple user and pId holds a local
            // contact's objectID. phoneId is the per-number key used by
            // deleteFromContactLocalNumberById and checkContactLocalUser.
            db.execSQL("CREATE TABLE IF NOT EXISTS PhoneNumber(pId INTEGER,hasRipple INTEGER,label TEXT,phoneNumber TEXT,rippleId INTEGER,phoneId INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS Email(eId INTEGER,emailId TEXT,label TEXT,rippleId INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS Skill(skillId INTEGER,displayText TEXT,visibilityType INTEGER,rippleId INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS LocalContacts(firstName TEXT,lastName TEXT,phoneNumber TEXT,emailId TEXT,objectID TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS Statistics(functionalityId INTEGER,rippleOnDate TEXT,targetUserId TEXT,dropbowlId TEXT,targetPlatform TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS DropBowlOffline(Id INTEGER AUTO INCREMENT,dropBowlsJson TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS StatsOffline(Id INTEGER AUTO INCREMENT,statusType INTEGER,statsJson TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS num_objectid(Id INTEGER AUTO INCREMENT,phoneNumber TEXT,objectID TEXT)");
            // activityId is assigned by SQLite on insert. updateContactActivity uses it to find
            // the row to change.
            db.execSQL("CREATE TABLE IF NOT EXISTS Activity(activityId INTEGER PRIMARY KEY AUTOINCREMENT,rippleUserId INTEGER,activityType INTEGER,activityText TEXT,latitude STRING,longitude STRING,address STRING,timeStamp STRING,isActive INTEGER)");
            // requestId is assigned on insert. updateCardShareRequestStatus uses it to update a
            // single request.
            db.execSQL("CREATE TABLE IF NOT EXISTS CardShareRequest(requestId INTEGER PRIMARY KEY AUTOINCREMENT,message TEXT,phoneNumber TEXT,phoneCode TEXT,shareLink INTEGER,requestStatus TEXT)");
        } catch (Exception ex) {
            // The exception is only logged, so onCreate returns normally. The framework then still
            // records the new version and commits the tables created before the failing statement,
            // and the statements after it are never run.
            RPUtility.CCDisplayLog(ex.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        RPUtility.CCDisplayLog("CCRPDatabaseHelper onUpgrade called");
        // Each case falls through so that all later migrations are applied as well
        switch (oldVersion) {
            case 1:
                // A version-1 ContactInfo table lacks the local picture paths, the sRippleContact
                // flag and SearchableData. The later writes and searchUsers depend on all four of
                // these columns.
                db.execSQL("ALTER TABLE ContactInfo ADD COLUMN pictureLinkLocal TEXT");
                db.execSQL("ALTER TABLE ContactInfo ADD COLUMN thumbnailLinkLocal TEXT");
                db.execSQL("ALTER TABLE ContactInfo ADD COLUMN sRippleContact INTEGER");
                db.execSQL("ALTER TABLE ContactInfo ADD COLUMN SearchableData TEXT");
                // This passes the db argument rather than the cached field, so the reset runs
                // inside the upgrade the framework is performing. Ripple contacts get lastUpdated
                // 0, which changes what getLatestSyncTime finds afterwards.
                resetLastUpdatedDate(db);
            case 2:
                // IF NOT EXISTS lets this step run harmlessly when the table is already present.
                db.execSQL("CREATE TABLE IF NOT EXISTS Activity(activityId INTEGER PRIMARY KEY AUTOINCREMENT,rippleUserId INTEGER,activityType INTEGER,activityText TEXT,latitude STRING,longitude STRING,address STRING,timeStamp STRING,isActive INTEGER)");
                db.execSQL("CREATE TABLE IF NOT EXISTS Skill(skillId INTEGER,displayText TEXT,visibilityType INTEGER,rippleId INTEGER)");
            case 3:
                db.execSQL("CREATE TABLE IF NOT EXISTS CardShareRequest(requestId INTEGER PRIMARY KEY AUTOINCREMENT,message TEXT,phoneNumber TEXT,phoneCode TEXT,shareLink INTEGER,requestStatus TEXT)");
            case 4:
                // Version 4 added the website column to both contact tables. Without it, every
                // write that puts "website" would fail on older installs.
                db.execSQL("ALTER TABLE ContactInfo ADD COLUMN website TEXT");
                db.execSQL("ALTER TABLE UserInfo ADD COLUMN website TEXT");
                break;


            // An install already at version 5 has no migration step and reaches this branch.
            // Moving it to version 6 changes no schema.
            default:
                break;
        }
    }

    /**
     * Empties only the in-memory rippleUsers list. No database rows are touched.
     */
    public void cleanupRippleContacts() {
        rippleUsers.clear();
    }

    /**
     * Stores the signed-in user's profile in UserInfo, then one row per email, phone and skill,
     * each tagged with the user's rippleId. Nothing is deleted first, so updateUserDetails is the
     * path for a user who is already stored. Any exception is logged and swallowed, and the rows
     * inserted before it remain, because no transaction is used.
     */
    public void addUser(RPRippleUser user) {
        ContentValues values;
        try {
            db = getSQLiteDatabase();
            values = new ContentValues();

            values.put("rippleId", user.getRippleUserId());
            values.put("firstName", user.getFirstName());
            values.put("lastName", user.getLastName());
            values.put("userName", user.getUserName());
            values.put("company", user.getCompany());
            values.put("job", user.getJob());
            values.put("picture", user.getProfilePicUrl());
            values.put("thumbnail", user.getThumbnail());
            values.put("skills", user.getSkills());
            values.put("status", user.getStatus());
            values.put("portfolioLink", user.getPortfolioLink());
            values.put("website", user.getWebsite());
            values.put("lastUpdated", user.getLastUpdated());

            // The insert result is not checked. A failed profile insert still lets the email,
            // phone and skill inserts run.
            db.insert("UserInfo", null, values);

            ArrayList<RPEmail> hashEmails = user.getContactEmails();

            for (RPEmail email : hashEmails) {
                values = new ContentValues();
                values.put("emailId", email.getEmail());
                values.put("label", email.getLabel());
                values.put("rippleId", user.getRippleUserId());
                db.insert("Email", null, values);

            }

            ArrayList<RPPhone> numbers = user.getContactNumbers();
            for (RPPhone phone : numbers) {
                values = new ContentValues();
                values.put("phoneNumber", phone.getPhoneNumber());
                values.put("label", phone.getLabel());
                values.put("rippleId", user.getRippleUserId());
                db.insert("PhoneNumber", null, values);
            }

            ArrayList<RPSkill> skills = user.getUserSkills();
            for (RPSkill rpSkill : skills) {
                values = new ContentValues();
                values.put("skillId", rpSkill.getSkillId());
                values.put("displayText", rpSkill.getDisplayText());
                values.put("rippleId", user.getRippleUserId());
                values.put("visibilityType", rpSkill.getVisbilityType());
                db.insert("Skill", null, values);
            }

        } catch (Exception ex) {
            RPUtility.CCDisplayLog(ex.getMessage());
        }
    }

    /**
     * Reports whether ContactInfo already holds a row for this ripple id. It is used by
     * addContactRippleUser and saveRippleUser to choose between update and insert. A null id
     * becomes the text "null" through String.valueOf, which matches no row, so the result is
     * false.
     */
    private boolean isRippleUserAdded(String rippleUserId) {
        db = getSQLiteDatabase();
        Cursor cursor = null;
        boolean result = false;
        cursor = db.rawQuery("SELECT * FROM ContactInfo WHERE rippleId = ?",
                new String[]{String.valueOf(rippleUserId)});

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                result = true;
            } else {
                result = false;
            }
            cursor.close();
        }
        return result;

    }

    /**
     * Overwrites the UserInfo row matching the user's rippleId, then replaces the user's Email,
     * PhoneNumber and Skill rows with the lists held by the object. The thumbnail column is not
     * written here; updateProfilePic handles it. There is no try block, so a database error
     * reaches the caller after part of the work is done.
     */
    public void updateUserDetails(RPRippleUser userDetails) {
        ContentValues values;
        String strFilter = "rippleId = ?";
        String[] filterArgs = new String[]{String.valueOf(userDetails.getRippleUserId())};
        db = getSQLiteDatabase();
        values = new ContentValues();
        values.put("firstName", userDetails.getFirstName());
        values.put("lastName", userDetails.getLastName());
        values.put("userName", userDetails.getUserName());
        values.put("company", userDetails.getCompany());
        values.put("job", userDetails.getJob());
        values.put("portfolioLink", userDetails.getPortfolioLink());
        values.put("website", userDetails.getWebsite());
        values.put("picture", userDetails.getProfilePicUrl());
        values.put("status", userDetails.getStatus());
        values.put("skills", userDetails.getSkills());
        values.put("lastUpdated", userDetails.getLastUpdated());

        db.update("UserInfo", values, strFilter, filterArgs);

        // Deleting before inserting makes the stored emails match the object's list exactly.
        // Without this step each call would add another copy of every address.
        db.delete("Email", "rippleId = ?",
                new String[]{String.valueOf(userDetails.getRippleUserId())});

        ArrayList<RPEmail> hashEmails = userDetails.getContactEmails();

        for (RPEmail email : hashEmails) {
            values = new ContentValues();
            values.put("emailId", email.getEmail());
            values.put("label", email.getLabel());
            values.put("rippleId", userDetails.getRippleUserId());
            db.insert("Email", null, values);

        }

        db.delete("PhoneNumber", "rippleId = ?",
                new String[]{String.valueOf(userDetails.getRippleUserId())});

        ArrayList<RPPhone> numbers = userDetails.getContactNumbers();
        for (RPPhone phone : numbers) {
            values = new ContentValues();
            values.put("phoneNumber", phone.getPhoneNumber());
            values.put("label", phone.getLabel());
            values.put("rippleId", userDetails.getRippleUserId());

            db.insert("PhoneNumber", null, values);
        }

        db.delete("Skill", "rippleId = ?",
                new String[]{String.valueOf(userDetails.getRippleUserId())});

        ArrayList<RPSkill> skills = userDetails.getUserSkills();
        for (RPSkill rpSkill : skills) {
            values = new ContentValues();
            values.put("skillId", rpSkill.getSkillId());
            values.put("displayText", rpSkill.getDisplayText());
            values.put("rippleId", userDetails.getRippleUserId());
            values.put("visibilityType", rpSkill.getVisbilityType());
            db.insert("Skill", null, values);
        }

    }

    /**
     * Returns the stored signed-in user with emails, phones and skills filled in. The profile
     * comes from the last UserInfo row the cursor visits, and the child lists are then loaded by
     * that user's rippleId. When UserInfo is empty the method returns null.
     */
    public RPRippleUser getUserDetails() {
        RPRippleUser rpUser = null;
        Cursor cursor = null;

        db = getSQLiteDatabase();

        try {
            cursor = db.rawQuery("SELECT * FROM UserInfo", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Each pass replaces rpUser, so if UserInfo held several rows, only the last
                    // one visited survives.
                    do {
                        rpUser = new RPRippleUser(cursor);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            RPUtility.CCDisplayLog(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Cursor cursorEmail = null;
        try {
            // With no UserInfo row, rpUser is null, so building the arguments throws. The handler
            // logs it, and the same happens for the phone and skill lookups below before null is
            // returned.
            cursorEmail = db.rawQuery("SELECT * FROM Email WHERE rippleId = ?",
                    new String[]{String.valueOf(rpUser.getRippleUserId())});
            if (cursorEmail != null) {
                if (cursorEmail.moveToFirst()) {
                    do {
                        rpUser.getContactEmails()
                                .add(new RPEmail(cursorEmail));
                    } while (cursorEmail.moveToNext());
                }
            }
        } catch (Exception e) {
            RPUtility.CCDisplayLog(e.getMessage());
        } finally {
            if (cursorEmail != null) {
                cursorEmail.close();
            }
        }

        Cursor cursorPhone = null;
        try {
            cursorPhone = db
                    .rawQuery(
                            "SELECT * FROM PhoneNumber WHERE rippleId = ?",
                            new String[]{String.valueOf(rpUser.getRippleUserId())});
            if (cursorPhone != null) {
                if (cursorPhone.moveToFirst()) {
                    do {
                        rpUser.getContactNumbers().add(
                                new RPPhone(cursorPhone));
                    } while (cursorPhone.moveToNext());
                }
            }
        } catch (Exception e) {
            RPUtility.CCDisplayLog(e.getMessage());
        } finally {
            if (cursorPhone != null) {
                cursorPhone.close();
            }
        }
        Cursor cursorSkill = null;
        try {
            cursorSkill = db
                    .rawQuery("SELECT * FROM Skill WHERE rippleId = ?",
                            new String[]{String.valueOf(rpUser.getRippleUserId())});
            if (cursorSkill != null) {
                if (cursorSkill.moveToFirst()) {
                    do {
                        rpUser.getUserSkills().add(
                                new RPSkill(cursorSkill));
                    } while (cursorSkill.moveToNext());
                }
            }
        } catch (Exception e) {
            RPUtility.CCDisplayLog(e.getMessage());
        } finally {
            if (cursorSkill != null) {
                cursorSkill.close();
            }
        }
        return rpUser;
    }

    /**
     * Same lookup as getUserDetails, but without the email, phone and skill queries. The returned
     * user's lists are whatever RPRippleUser builds from the row alone. It returns null when
     * UserInfo is empty.
     */
    public RPRippleUser getCurrentUser() {
        RPRippleUser rpUser = null;
        Cursor cursor = null;

        db = getSQLiteDatabase();

        try {
            cursor = db.rawQuery("SELECT * FROM UserInfo", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        rpUser = new RPRippleUser(cursor);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            RPUtility.CCDisplayLog(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rpUser;
    }

    /**
     * Changes only the picture and thumbnail of the UserInfo row that matches the user's rippleId.
     * All other profile columns stay as they were.
     */
    public void updateProfilePic(RPRippleUser userDetails) {
        ContentValues values;

        db = getSQLiteDatabase();
        String strFilter = "rippleId = ?";
        values = new ContentValues();

        values.put("picture", userDetails.getProfilePicUrl());
        values.put("thumbnail", userDetails.getThumbnail());

        db.update("UserInfo", values, strFilter,
                new String[]{String.valueOf(userDetails.getRippleUserId())});

    }

    /**
     * Lists every ripple contact, meaning ContactInfo rows with a rippleId, sorted by firstName.
     * Only the ContactInfo columns are loaded, so the email, phone and skill lists are not filled
     * from their tables.
     */
    public ArrayList<RPRippleUser> getRippleUsers() {
        Cursor cursor = null;
        // This local list hides the rippleUsers field, so the shared in-memory list is left
        // untouched.
        ArrayList<RPRippleUser> rippleUsers = new ArrayList<RPRippleUser>();

        db = getSQLiteDatabase();
        cursor = db
                .rawQuery(
                        "SELECT * FROM ContactInfo WHERE rippleId IS NOT NULL ORDER BY firstName",
                        null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    RPRippleUser rpRippleUser = new RPRippleUser(cursor);
                    rippleUsers.add(rpRippleUser);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return rippleUsers;
    }

    /**
     * Finds ripple contacts whose SearchableData contains the key, sorted by firstName, and then
     * loads each match's emails, phones and skills. The key must not be null, because it is
     * lowercased before use.
     */
    public ArrayList<RPRippleUser> searchUsers(String mSearchKey) {
        Cursor cursor = null;
        ArrayList<RPRippleUser> rippleUsers = new ArrayList<RPRippleUser>();

        db = getSQLiteDatabase();
        cursor = db
                .rawQuery(
                        "SELECT * FROM ContactInfo WHERE rippleId IS NOT NULL and SearchableData LIKE ? ORDER BY firstName",
                        new String[]{"%" + mSearchKey.toLowerCase() + "%"});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    RPRippleUser rpRippleUser = new RPRippleUser(cursor);
                    rippleUsers.add(rpRippleUser);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // This second pass runs after the outer cursor is closed. Each contact then costs up to
        // three more queries.
        for (int cnt = 0 ; cnt < rippleUsers.size() ; cnt++) {
            RPRippleUser user = rippleUsers.get(cnt);
            Cursor cursorEmail = null;
            Cursor cursorPhone = null;

            // A contact with a ripple id gets its child rows by rippleId. Otherwise emails and
            // phones are looked up by objectID in eId and pId, the way local contacts are stored.
            if ( user.getRippleUserId() != null) {

                try {
                    cursorEmail = db.rawQuery("SELECT * FROM Email WHERE rippleId = ?",
                            new String[]{String.valueOf(user.getRippleUserId())});
                    if (cursorEmail != null) {
                        if (cursorEmail.moveToFirst()) {
                            do {
                                user.getContactEmails()
                                        .add(new RPEmail(cursorEmail));
                            } while (cursorEmail.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorEmail != null) {
                        cursorEmail.close();
                    }
                }

                try {
                    cursorPhone = db.rawQuery(
                            "SELECT * FROM PhoneNumber WHERE rippleId = ?",
                            new String[]{String.valueOf(user.getRippleUserId())});
                    if (cursorPhone != null) {
                        if (cursorPhone.moveToFirst()) {
                            do {
                                user.getContactNumbers().add(
                                        new RPPhone(cursorPhone));
                            } while (cursorPhone.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorPhone != null) {
                        cursorPhone.close();
                    }
                }
                Cursor cursorSkill = null;
                try {
                    cursorSkill = db.rawQuery("SELECT * FROM Skill WHERE rippleId = ?",
                            new String[]{String.valueOf(user.getRippleUserId())});
                    if (cursorSkill != null) {
                        if (cursorSkill.moveToFirst()) {
                            do {
                                user.getUserSkills()
                                        .add(new RPSkill(cursorSkill));
                            } while (cursorSkill.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorSkill != null) {
                        cursorSkill.close();
                    }
                }
            } else {
                //LocalContact
                try {
                    cursorEmail = db
                            .rawQuery(
                                    "SELECT * FROM Email WHERE eId = ?",
                                    new String[]{String.valueOf(user.getObjectID())});
                    if (cursorEmail != null) {
                        if (cursorEmail.moveToFirst()) {
                            do {
                                user.getContactEmails()
                                        .add(new RPEmail(cursorEmail));
                            } while (cursorEmail.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorEmail != null) {
                        cursorEmail.close();
                    }
                }

                try {
                    cursorPhone = db.rawQuery(
                            "SELECT * FROM PhoneNumber WHERE pId = ?",
                            new String[]{String.valueOf(user.getObjectID())});
                    if (cursorPhone != null) {
                        if (cursorPhone.moveToFirst()) {
                            do {
                                user.getContactNumbers().add(
                                        new RPPhone(cursorPhone));
                            } while (cursorPhone.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorPhone != null) {
                        cursorPhone.close();
                    }
                }
            }
        }
        return rippleUsers;
    }

    /**
     * Lists local contacts, meaning ContactInfo rows with a NULL rippleId, sorted by firstName.
     * Each one gets its emails and phones from rows whose eId or pId equals its objectID. Skills
     * are not loaded for local contacts.
     */
    public ArrayList<RPRippleUser> getLocalUsers() {
        Cursor cursor = null;
        ArrayList<RPRippleUser> rippleUsers = new ArrayList<RPRippleUser>();

        db = getSQLiteDatabase();
        cursor = db
                .rawQuery(
                        "SELECT * FROM ContactInfo WHERE rippleId IS NULL ORDER BY firstName",
                        null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    RPRippleUser rpRippleUser = new RPRippleUser(cursor);
                    rippleUsers.add(rpRippleUser);

                    // These child queries run while the outer cursor is still open on the same
                    // connection. Each child cursor is closed in its finally block before the
                    // outer cursor moves on.
                    Cursor cursorEmail = null;
                    try {
                        cursorEmail = db
                                .rawQuery(
                                        "SELECT * FROM Email WHERE eId = ?",
                                        new String[]{String.valueOf(rpRippleUser.getObjectID())});
                        if (cursorEmail != null) {
                            if (cursorEmail.moveToFirst()) {
                                do {
                                    rpRippleUser.getContactEmails().add(
                                            new RPEmail(cursorEmail));
                                } while (cursorEmail.moveToNext());
                            }
                        }
                    } catch (Exception e) {
                        RPUtility.CCDisplayLog(e.getMessage());
                    } finally {
                        if (cursorEmail != null) {
                            cursorEmail.close();
                        }
                    }

                    Cursor cursorPhone = null;
                    try {
                        cursorPhone = db.rawQuery(
                                "SELECT * FROM PhoneNumber WHERE pId = ?",
                                new String[]{String.valueOf(rpRippleUser.getObjectID())});
                        if (cursorPhone != null) {
                            if (cursorPhone.moveToFirst()) {
                                do {
                                    rpRippleUser.getContactNumbers().add(
                                            new RPPhone(cursorPhone));
                                } while (cursorPhone.moveToNext());
                            }
                        }
                    } catch (Exception e) {
                        RPUtility.CCDisplayLog(e.getMessage());
                    } finally {
                        if (cursorPhone != null) {
                            cursorPhone.close();
                        }
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return rippleUsers;
    }

    /**
     * Clears the user's profile, all contacts, their emails, phones and skills, local contacts,
     * statistics and activities. The DropBowlOffline, StatsOffline, num_objectid and
     * CardShareRequest tables are kept.
     */
    public void deleteRippleUser() {
        db = getSQLiteDatabase();
        db.delete("PhoneNumber", null, null);
        db.delete("Email", null, null);
        db.delete("UserInfo", null, null);
        db.delete("ContactInfo", null, null);
        db.delete("LocalContacts", null, null);
        db.delete("Statistics", null, null);
        db.delete("Activity", null, null);
        db.delete("Skill", null, null);
    }

    /**
     * Stores a ripple contact as already synced. If ContactInfo already has its rippleId, the work
     * goes to updateContactRippleUser. Otherwise the row is inserted with IsSynced 1,
     * sRippleContact 1 and SearchableData from getMetadata, followed by its emails, phones and
     * skills. The result tells only whether the ContactInfo insert succeeded; failed child inserts
     * do not change it.
     */
    public boolean addContactRippleUser(RPRippleUser userDetails) {
        ContentValues values;
        boolean isAddSuccessful = false;
        int objectId = 0;
        // The first name is capitalized before the branch, so both the update path and the insert
        // path store the same form.
        userDetails.setFirstName(RPUtility.capitalize(userDetails.getFirstName()));

        if (isRippleUserAdded(userDetails.getRippleUserId())) {
            RPUtility.CCDisplayLog("Ripple1Updating user");
            isAddSuccessful = updateContactRippleUser(userDetails);
        } else {

            // Before inserting, every PhoneNumber row holding this contact's primary or first
            // number is removed. Afterwards the only rows with that number are the ones inserted
            // below for the ripple contact.
            deleteLocalContactWithNumber(userDetails);
            RPUtility.CCDisplayLog("Ripple1Adding user");
            db = getSQLiteDatabase();
            values = new ContentValues();

            values.put("rippleId", userDetails.getRippleUserId());
            if (objectId > 0) {
                values.put("objectID", objectId);
            } else {
                values.put("objectID", userDetails.getObjectID());
            }
            values.put("firstName", userDetails.getFirstName());
            values.put("lastName", userDetails.getLastName());
            values.put("userName", userDetails.getUserName());
            values.put("company", userDetails.getCompany());
            values.put("job", userDetails.getJob());
            values.put("picture", userDetails.getProfilePicUrl());
            values.put("thumbnail", userDetails.getThumbnail());
            values.put("portfolioLink", userDetails.getPortfolioLink());
            values.put("website", userDetails.getWebsite());
            values.put("status", userDetails.getStatus());
            values.put("skills", userDetails.getSkills());
            values.put("IsSynced", 1);
            values.put("lastUpdated", userDetails.getLastUpdated());
            values.put("sRippleContact", 1);
            values.put("SearchableData", userDetails.getMetadata());
            long result = db.insert("ContactInfo", null, values);

            // Old child rows for this rippleId are cleared, so a contact that was stored before
            // with different emails does not keep stale rows.
            db.delete("Email", "rippleId = ?",
                    new String[]{String.valueOf(userDetails.getRippleUserId())});

            ArrayList<RPEmail> hashEmails = userDetails.getContactEmails();

            for (RPEmail email : hashEmails) {
                values = new ContentValues();
                values.put("emailId", email.getEmail());
                values.put("label", email.getLabel());
                // Each email row gets both keys. eId carries the objectID used for local-contact
                // lookups, and rippleId carries the id used for ripple-user lookups.
                values.put("eId", userDetails.getObjectID());
                values.put("rippleId", userDetails.getRippleUserId());
                db.insert("Email", null, values);
            }

            db.delete("PhoneNumber", "rippleId = ?",
                    new String[]{String.valueOf(userDetails.getRippleUserId())});

            ArrayList<RPPhone> numbers = userDetails.getContactNumbers();
            for (RPPhone phone : numbers) {
                values = new ContentValues();
                values.put("phoneNumber", phone.getPhoneNumber());
                values.put("label", phone.getLabel());
                // pId stores the objectID, just as eId does for emails. This lets lookups by
                // objectID and lookups by rippleId find the same phone rows.
                values.put("pId", userDetails.getObjectID());
                values.put("rippleId", userDetails.getRippleUserId());
                db.insert("PhoneNumber", null, values);
            }

            db.delete("Skill", "rippleId = ?",
                    new String[]{String.valueOf(userDetails.getRippleUserId())});
            ArrayList<RPSkill> skills = userDetails.getUserSkills();
            for (RPSkill rpSkill : skills) {
                values = new ContentValues();
                values.put("skillId", rpSkill.getSkillId());
                values.put("displayText", rpSkill.getDisplayText());
                values.put("rippleId", userDetails.getRippleUserId());
                values.put("visibilityType", rpSkill.getVisbilityType());
                db.insert("Skill", null, values);
            }
            // insert returns -1 on failure, so the method reports success whenever the ContactInfo
            // row was written.
            isAddSuccessful = result != -1;
        }
        return isAddSuccessful;
    }

    /**
     * Works like addContactRippleUser, but a newly inserted row gets IsSynced 0, so
     * getContactsToSync reports it later. lastUpdated is not set on insert. An existing row still
     * goes through updateContactRippleUser, which writes IsSynced 1.
     */
    public boolean saveRippleUser(RPRippleUser userDetails) {
        ContentValues values;
        boolean isAddSuccessful = false;
        int objectId = 0;
        userDetails.setFirstName(RPUtility.capitalize(userDetails.getFirstName()));

        if (isRippleUserAdded(userDetails.getRippleUserId())) {
            RPUtility.CCDisplayLog("Ripple1Updating user");
            isAddSuccessful = updateContactRippleUser(userDetails);
        } else {

            deleteLocalContactWithNumber(userDetails);
            RPUtility.CCDisplayLog("Ripple1Adding user");
            db = getSQLiteDatabase();
            values = new ContentValues();

            values.put("rippleId", userDetails.getRippleUserId());
            if (objectId > 0) {
                values.put("objectID", objectId);
            } else {
                values.put("objectID", userDetails.getObjectID());
            }
            values.put("firstName", userDetails.getFirstName());
            values.put("lastName", userDetails.getLastName());
            values.put("userName", userDetails.getUserName());
            values.put("company", userDetails.getCompany());
            values.put("job", userDetails.getJob());
            values.put("picture", userDetails.getProfilePicUrl());
            values.put("thumbnail", userDetails.getThumbnail());
            values.put("portfolioLink", userDetails.getPortfolioLink());
            values.put("website", userDetails.getWebsite());
            values.put("status", userDetails.getStatus());
            values.put("skills", userDetails.getSkills());
            // IsSynced 0 is the marker that getContactsToSync selects on.
            values.put("IsSynced", 0);
            values.put("sRippleContact", 1);
            values.put("SearchableData", userDetails.getMetadata());
            long result = db.insert("ContactInfo", null, values);

            db.delete("Email", "rippleId = ?",
                    new String[]{String.valueOf(userDetails.getRippleUserId())});

            ArrayList<RPEmail> hashEmails = userDetails.getContactEmails();

            for (RPEmail email : hashEmails) {
                values = new ContentValues();
                values.put("emailId", email.getEmail());
                values.put("label", email.getLabel());
                values.put("eId", userDetails.getObjectID());
                values.put("rippleId", userDetails.getRippleUserId());
                db.insert("Email", null, values);
            }

            db.delete("PhoneNumber", "rippleId = ?",
                    new String[]{String.valueOf(userDetails.getRippleUserId())});

            ArrayList<RPPhone> numbers = userDetails.getContactNumbers();
            for (RPPhone phone : numbers) {
                values = new ContentValues();
                values.put("phoneNumber", phone.getPhoneNumber());
                values.put("label", phone.getLabel());
                values.put("pId", userDetails.getObjectID());
                values.put("rippleId", userDetails.getRippleUserId());
                db.insert("PhoneNumber", null, values);
            }

            db.delete("Skill", "rippleId = ?",
                    new String[]{String.valueOf(userDetails.getRippleUserId())});
            ArrayList<RPSkill> skills = userDetails.getUserSkills();
            for (RPSkill rpSkill : skills) {
                values = new ContentValues();
                values.put("skillId", rpSkill.getSkillId());
                values.put("displayText", rpSkill.getDisplayText());
                values.put("rippleId", userDetails.getRippleUserId());
                values.put("visibilityType", rpSkill.getVisbilityType());
                db.insert("Skill", null, values);
            }
            isAddSuccessful = result != -1;
        }
        return isAddSuccessful;
    }

    /**
     * Counts every ContactInfo row, ripple and local. moveToFirst always succeeds here, because
     * COUNT(*) returns exactly one row, and that row is 0 for an empty table.
     */
    public int getContactCount() {
        Cursor cursor = null;
        int cnt = 0;
        db = getSQLiteDatabase();
        cursor = db.rawQuery(
                "SELECT COUNT(*) FROM ContactInfo",
                null);
        if (cursor != null) {
            cursor.moveToFirst();
            cnt = cursor.getInt(0);
            cursor.close();
        }

        return cnt;
    }

    /**
     * Counts only local contacts, meaning rows with a NULL rippleId.
     */
    public int getLocalContactCount() {
        Cursor cursor = null;
        int cnt = 0;
        db = getSQLiteDatabase();
        cursor = db.rawQuery(
                "SELECT COUNT(*) FROM ContactInfo WHERE rippleId IS NULL ",
                null);
        if (cursor != null) {
            cursor.moveToFirst();
            cnt = cursor.getInt(0);
            cursor.close();
        }

        return cnt;
    }

    /**
     * Loads every contact sorted by firstName and fills its child lists. Ripple contacts get
     * emails, phones and skills by rippleId, while local contacts get emails and phones by
     * objectID. A local contact left with no phone is removed from the result, and its ContactInfo
     * row is deleted as a side effect.
     */
    public ArrayList<RPRippleUser> getContactUsersAsync() {
        Cursor cursor = null;
        ArrayList<RPRippleUser> userContacts = null;

        db = getSQLiteDatabase();
        userContacts = new ArrayList<RPRippleUser>();

        cursor = db.rawQuery(
                "SELECT * FROM ContactInfo ORDER BY firstName", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        RPRippleUser rpUser = new RPRippleUser(cursor);

                        userContacts.add(rpUser);

                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }

        // The list is read completely first and the cursor closed, so the loop can remove entries
        // and delete rows without disturbing an open cursor.
        for (int cnt = 0; cnt < userContacts.size(); cnt++) {
            RPRippleUser user = userContacts.get(cnt);

            if (user.getRippleUserId() != null) {
                Cursor cursorEmail = null;
                try {
                    cursorEmail = db
                            .rawQuery(
                                    "SELECT * FROM Email WHERE rippleId = ?",
                                    new String[]{String.valueOf(user.getRippleUserId())});
                    if (cursorEmail != null) {
                        if (cursorEmail.moveToFirst()) {
                            do {
                                user.getContactEmails().add(
                                        new RPEmail(cursorEmail));
                            } while (cursorEmail.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorEmail != null) {
                        cursorEmail.close();
                    }
                }

                Cursor cursorPhone = null;
                try {
                    cursorPhone = db.rawQuery(
                            "SELECT * FROM PhoneNumber WHERE rippleId = ?",
                            new String[]{String.valueOf(user.getRippleUserId())});
                    if (cursorPhone != null) {
                        if (cursorPhone.moveToFirst()) {
                            do {
                                user.getContactNumbers().add(
                                        new RPPhone(cursorPhone));
                            } while (cursorPhone.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorPhone != null) {
                        cursorPhone.close();
                    }
                }

                Cursor cursorSkill = null;
                try {
                    cursorSkill = db
                            .rawQuery(
                                    "SELECT * FROM Skill WHERE rippleId = ?",
                                    new String[]{String.valueOf(user.getRippleUserId())});
                    if (cursorSkill != null) {
                        if (cursorSkill.moveToFirst()) {
                            do {
                                user.getUserSkills()
                                        .add(new RPSkill(cursorSkill));
                            } while (cursorSkill.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorSkill != null) {
                        cursorSkill.close();
                    }
                }

            } else {
                Cursor cursorEmail = null;
                try {
                    cursorEmail = db.rawQuery(
                            "SELECT * FROM Email WHERE eId = ?",
                            new String[]{String.valueOf(user.getObjectID())});
                    if (cursorEmail != null) {
                        if (cursorEmail.moveToFirst()) {
                            do {
                                user.getContactEmails().add(
                                        new RPEmail(cursorEmail));
                            } while (cursorEmail.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorEmail != null) {
                        cursorEmail.close();
                    }
                }

                Cursor cursorPhone = null;
                try {
                    cursorPhone = db
                            .rawQuery(
                                    "SELECT * FROM PhoneNumber WHERE pId = ?",
                                    new String[]{String.valueOf(user.getObjectID())});
                    if (cursorPhone != null) {
                        if (cursorPhone.moveToFirst()) {
                            do {
                                user.getContactNumbers().add(
                                        new RPPhone(cursorPhone));
                            } while (cursorPhone.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorPhone != null) {
                        cursorPhone.close();
                    }
                    // Local contacts without any phone number are dropped
                    if (user.getContactNumbers().size() == 0) {
                        userContacts.remove(user);
                        // Stepping cnt back keeps the loop from skipping the next entry after a
                        // removal. With [A, B, C] and B dropped at cnt 1, cnt becomes 0, the loop
                        // increments it to 1, and C is checked next.
                        cnt--;
                        // Only the ContactInfo row for this objectID is deleted. Its email rows,
                        // which are keyed by eId, stay in the Email table.
                        deleteFromContactLocalUser(user.getObjectID());
                    }

                }
            }
        }
        return userContacts;
    }

    /**
     * Loads ripple contacts only, meaning rows whose rippleId is not NULL, sorted by firstName.
     * Each gets its emails, phones and skills by rippleId.
     */
    public ArrayList<RPRippleUser> getRippleUsersAsync() {
        Cursor cursor = null;
        ArrayList<RPRippleUser> userContacts = null;

        db = getSQLiteDatabase();
        userContacts = new ArrayList<RPRippleUser>();

        cursor = db.rawQuery(
                "SELECT * FROM ContactInfo WHERE rippleId IS NOT NULL  ORDER BY firstName", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        RPRippleUser rpUser = new RPRippleUser(cursor);

                        userContacts.add(rpUser);

                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }

        for (int cnt = 0; cnt < userContacts.size(); cnt++) {
            RPRippleUser user = userContacts.get(cnt);

            if (user.getRippleUserId() != null) {
                Cursor cursorEmail = null;
                try {
                    cursorEmail = db
                            .rawQuery(
                                    "SELECT * FROM Email WHERE rippleId = ?",
                                    new String[]{String.valueOf(user.getRippleUserId())});
                    if (cursorEmail != null) {
                        if (cursorEmail.moveToFirst()) {
                            do {
                                user.getContactEmails().add(
                                        new RPEmail(cursorEmail));
                            } while (cursorEmail.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorEmail != null) {
                        cursorEmail.close();
                    }
                }

                Cursor cursorPhone = null;
                try {
                    cursorPhone = db.rawQuery(
                            "SELECT * FROM PhoneNumber WHERE rippleId = ?",
                            new String[]{String.valueOf(user.getRippleUserId())});
                    if (cursorPhone != null) {
                        if (cursorPhone.moveToFirst()) {
                            do {
                                user.getContactNumbers().add(
                                        new RPPhone(cursorPhone));
                            } while (cursorPhone.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorPhone != null) {
                        cursorPhone.close();
                    }
                }

                Cursor cursorSkill = null;
                try {
                    cursorSkill = db
                            .rawQuery(
                                    "SELECT * FROM Skill WHERE rippleId = ?",
                                    new String[]{String.valueOf(user.getRippleUserId())});
                    if (cursorSkill != null) {
                        if (cursorSkill.moveToFirst()) {
                            do {
                                user.getUserSkills()
                                        .add(new RPSkill(cursorSkill));
                            } while (cursorSkill.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorSkill != null) {
                        cursorSkill.close();
                    }
                }

            } else {
                Cursor cursorEmail = null;
                try {
                    cursorEmail = db.rawQuery(
                            "SELECT * FROM Email WHERE eId = ?",
                            new String[]{String.valueOf(user.getObjectID())});
                    if (cursorEmail != null) {
                        if (cursorEmail.moveToFirst()) {
                            do {
                                user.getContactEmails().add(
                                        new RPEmail(cursorEmail));
                            } while (cursorEmail.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorEmail != null) {
                        cursorEmail.close();
                    }
                }

                Cursor cursorPhone = null;
                try {
                    cursorPhone = db
                            .rawQuery(
                                    "SELECT * FROM PhoneNumber WHERE pId = ?",
                                    new String[]{String.valueOf(user.getObjectID())});
                    if (cursorPhone != null) {
                        if (cursorPhone.moveToFirst()) {
                            do {
                                user.getContactNumbers().add(
                                        new RPPhone(cursorPhone));
                            } while (cursorPhone.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorPhone != null) {
                        cursorPhone.close();
                    }
                    if (user.getContactNumbers().size() == 0) {
                        userContacts.remove(user);
                        deleteFromContactLocalUser(user.getObjectID());
                    }

                }
            }
        }
        return userContacts;
    }

    /**
     * Returns the first ContactInfo row with this ripple id, with its child lists filled in, or
     * null when there is none. All matching rows are loaded and filled before the first one is
     * picked.
     */
    public RPRippleUser getRippleUser(String rippleUserId) {
        Cursor cursor = null;
        RPRippleUser requiredRippleUser = null;
        ArrayList<RPRippleUser> userContacts = null;

        db = getSQLiteDatabase();
        userContacts = new ArrayList<RPRippleUser>();

        cursor = db.rawQuery(
                "SELECT * FROM ContactInfo WHERE rippleId = ?",
                new String[]{String.valueOf(rippleUserId)});

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        RPRippleUser rpUser = new RPRippleUser(cursor);
                        userContacts.add(rpUser);

                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }

        for (int cnt = 0; cnt < userContacts.size(); cnt++) {
            RPRippleUser user = userContacts.get(cnt);

            if (user.getRippleUserId() != null) {
                Cursor cursorEmail = null;
                try {
                    cursorEmail = db
                            .rawQuery(
                                    "SELECT * FROM Email WHERE rippleId = ?",
                                    new String[]{String.valueOf(user.getRippleUserId())});
                    if (cursorEmail != null) {
                        if (cursorEmail.moveToFirst()) {
                            do {
                                user.getContactEmails().add(
                                        new RPEmail(cursorEmail));
                            } while (cursorEmail.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorEmail != null) {
                        cursorEmail.close();
                    }
                }

                Cursor cursorPhone = null;
                try {
                    cursorPhone = db.rawQuery(
                            "SELECT * FROM PhoneNumber WHERE rippleId = ?",
                            new String[]{String.valueOf(user.getRippleUserId())});
                    if (cursorPhone != null) {
                        if (cursorPhone.moveToFirst()) {
                            do {
                                user.getContactNumbers().add(
                                        new RPPhone(cursorPhone));
                            } while (cursorPhone.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorPhone != null) {
                        cursorPhone.close();
                    }
                }

                Cursor cursorSkill = null;
                try {
                    cursorSkill = db
                            .rawQuery(
                                    "SELECT * FROM Skill WHERE rippleId = ?",
                                    new String[]{String.valueOf(user.getRippleUserId())});
                    if (cursorSkill != null) {
                        if (cursorSkill.moveToFirst()) {
                            do {
                                user.getUserSkills()
                                        .add(new RPSkill(cursorSkill));
                            } while (cursorSkill.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorSkill != null) {
                        cursorSkill.close();
                    }
                }

            } else {
                Cursor cursorEmail = null;
                try {
                    cursorEmail = db.rawQuery(
                            "SELECT * FROM Email WHERE eId = ?",
                            new String[]{String.valueOf(user.getObjectID())});
                    if (cursorEmail != null) {
                        if (cursorEmail.moveToFirst()) {
                            do {
                                user.getContactEmails().add(
                                        new RPEmail(cursorEmail));
                            } while (cursorEmail.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorEmail != null) {
                        cursorEmail.close();
                    }
                }

                Cursor cursorPhone = null;
                try {
                    cursorPhone = db
                            .rawQuery(
                                    "SELECT * FROM PhoneNumber WHERE pId = ?",
                                    new String[]{String.valueOf(user.getObjectID())});
                    if (cursorPhone != null) {
                        if (cursorPhone.moveToFirst()) {
                            do {
                                user.getContactNumbers().add(
                                        new RPPhone(cursorPhone));
                            } while (cursorPhone.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorPhone != null) {
                        cursorPhone.close();
                    }
                }
            }
        }
        // If several rows share the id, only the first in cursor order is returned. The others are
        // discarded even though their lists were loaded.
        if (userContacts.size()>0){
            requiredRippleUser=userContacts.get(0);
        }
        return requiredRippleUser;
    }

    /**
     * Same lookup as getRippleUser, but matched on userName, returning the first matching contact
     * with its lists, or null. A null userName becomes the text "null" and matches only a row
     * whose userName is literally that text.
     */
    public RPRippleUser getRippleUserWithUsername(String userName) {
        Cursor cursor = null;
        RPRippleUser requiredRippleUser = null;
        ArrayList<RPRippleUser> userContacts = null;

        db = getSQLiteDatabase();
        userContacts = new ArrayList<RPRippleUser>();

        cursor = db.rawQuery(
                "SELECT * FROM ContactInfo WHERE userName = ?",
                new String[]{String.valueOf(userName)});

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        RPRippleUser rpUser = new RPRippleUser(cursor);
                        userContacts.add(rpUser);

                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }

        for (int cnt = 0; cnt < userContacts.size(); cnt++) {
            RPRippleUser user = userContacts.get(cnt);

            if (user.getRippleUserId() != null) {
                Cursor cursorEmail = null;
                try {
                    cursorEmail = db
                            .rawQuery(
                                    "SELECT * FROM Email WHERE rippleId = ?",
                                    new String[]{String.valueOf(user.getRippleUserId())});
                    if (cursorEmail != null) {
                        if (cursorEmail.moveToFirst()) {
                            do {
                                user.getContactEmails().add(
                                        new RPEmail(cursorEmail));
                            } while (cursorEmail.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorEmail != null) {
                        cursorEmail.close();
                    }
                }

                Cursor cursorPhone = null;
                try {
                    cursorPhone = db.rawQuery(
                            "SELECT * FROM PhoneNumber WHERE rippleId = ?",
                            new String[]{String.valueOf(user.getRippleUserId())});
                    if (cursorPhone != null) {
                        if (cursorPhone.moveToFirst()) {
                            do {
                                user.getContactNumbers().add(
                                        new RPPhone(cursorPhone));
                            } while (cursorPhone.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorPhone != null) {
                        cursorPhone.close();
                    }
                }

                Cursor cursorSkill = null;
                try {
                    cursorSkill = db
                            .rawQuery(
                                    "SELECT * FROM Skill WHERE rippleId = ?",
                                    new String[]{String.valueOf(user.getRippleUserId())});
                    if (cursorSkill != null) {
                        if (cursorSkill.moveToFirst()) {
                            do {
                                user.getUserSkills()
                                        .add(new RPSkill(cursorSkill));
                            } while (cursorSkill.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorSkill != null) {
                        cursorSkill.close();
                    }
                }

            } else {
                Cursor cursorEmail = null;
                try {
                    cursorEmail = db.rawQuery(
                            "SELECT * FROM Email WHERE eId = ?",
                            new String[]{String.valueOf(user.getObjectID())});
                    if (cursorEmail != null) {
                        if (cursorEmail.moveToFirst()) {
                            do {
                                user.getContactEmails().add(
                                        new RPEmail(cursorEmail));
                            } while (cursorEmail.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorEmail != null) {
                        cursorEmail.close();
                    }
                }

                Cursor cursorPhone = null;
                try {
                    cursorPhone = db
                            .rawQuery(
                                    "SELECT * FROM PhoneNumber WHERE pId = ?",
                                    new String[]{String.valueOf(user.getObjectID())});
                    if (cursorPhone != null) {
                        if (cursorPhone.moveToFirst()) {
                            do {
                                user.getContactNumbers().add(
                                        new RPPhone(cursorPhone));
                            } while (cursorPhone.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorPhone != null) {
                        cursorPhone.close();
                    }
                }
            }
        }
        if (userContacts.size()>0){
            requiredRippleUser=userContacts.get(0);
        }
        return requiredRippleUser;
    }

    /**
     * Rewrites an existing contact and marks it synced. The contact is found by rippleId when it
     * has one, otherwise by objectID. Its old email and phone rows are removed by the same key,
     * the ContactInfo row is updated, and the object's emails, phones and skills are inserted
     * again. Any exception is printed and the method returns false, but the rows written before
     * the failure stay, because no transaction is used.
     */
    public boolean updateContactRippleUser(RPRippleUser userDetails) {

        boolean isAddSuccessful = false;

        ContentValues values;

        try {
            userDetails.setFirstName(RPUtility.capitalize(userDetails
                    .getFirstName()));

            db = getSQLiteDatabase();

            String strFilter = "";
            String[] filterArgs;
            // The key chosen here also decides which child rows are removed. For a ripple contact
            // these are rows tagged with rippleId; for a local contact they are rows whose eId or
            // pId equals the objectID.
            if (userDetails.getRippleUserId() != null) {
                strFilter = "rippleId = ?";
                filterArgs = new String[]{String.valueOf(userDetails
                        .getRippleUserId())};
                db.delete("Email", "rippleId = ?",
                        new String[]{String.valueOf(userDetails
                                .getRippleUserId())});
                db.delete("PhoneNumber", "rippleId = ?",
                        new String[]{String.valueOf(userDetails
                                .getRippleUserId())});
            } else {
                strFilter = "objectID = ?";
                filterArgs = new String[]{String.valueOf(userDetails
                        .getObjectID())};
                db.delete("Email", "eId = ?",
                        new String[]{String
                                .valueOf(userDetails.getObjectID())});
                db.delete("PhoneNumber", "pId = ?",
                        new String[]{String
                                .valueOf(userDetails.getObjectID())});
            }
            values = new ContentValues();

            values.put("firstName", userDetails.getFirstName());
            values.put("lastName", userDetails.getLastName());
            values.put("userName", userDetails.getUserName());
            values.put("company", userDetails.getCompany());
            values.put("job", userDetails.getJob());
            values.put("picture", userDetails.getProfilePicUrl());
            // Unlike the insert paths, the update also writes the locally cached picture and
            // thumbnail paths. Null values in the object therefore clear them.
            values.put("pictureLinkLocal", userDetails.getProfilePicLocalUrl());
            values.put("thumbnailLinkLocal", userDetails.getThumbnailPicLocalUrl());
            values.put("thumbnail", userDetails.getThumbnail());
            values.put("portfolioLink", userDetails.getPortfolioLink());
            values.put("website", userDetails.getWebsite());
            values.put("status", userDetails.getStatus());
            values.put("skills", userDetails.getSkills());
            // Marking the row synced means getContactsToSync no longer returns it.
            values.put("IsSynced", 1);
            values.put("lastUpdated", userDetails.getLastUpdated());
            values.put("SearchableData", userDetails.getMetadata());

            // The number of rows updated is not checked. When no row matches, the child rows are
            // still inserted and the method still reports true.
            db.update("ContactInfo", values, strFilter, filterArgs);

            ArrayList<RPEmail> hashEmails = userDetails.getContactEmails();

            for (RPEmail email : hashEmails) {
                values = new ContentValues();
                values.put("emailId", email.getEmail());
                values.put("eId", userDetails.getObjectID());
                values.put("label", email.getLabel());
                values.put("rippleId", userDetails.getRippleUserId());
                db.insert("Email", null, values);
            }

            ArrayList<RPPhone> numbers = userDetails.getContactNumbers();
            for (RPPhone phone : numbers) {
                values = new ContentValues();
                values.put("phoneNumber", phone.getPhoneNumber());
                values.put("label", phone.getLabel());
                values.put("pId", userDetails.getObjectID());
                values.put("rippleId", userDetails.getRippleUserId());
                // phoneId is stored with each number so that deleteFromContactLocalNumberById and
                // checkContactLocalUser can find it later.
                values.put("phoneId", phone.getPhoneNoId());
                db.insert("PhoneNumber", null, values);
            }

            // Skills are cleared by rippleId even for a contact without one. In that case the text
            // "null" matches no row, and any skills on the object are then inserted with a NULL
            // rippleId.
            db.delete("Skill", "rippleId = ?",
                    new String[]{String.valueOf(userDetails.getRippleUserId())});
            ArrayList<RPSkill> skills = userDetails.getUserSkills();
            for (RPSkill rpSkill : skills) {
                values = new ContentValues();
                values.put("skillId", rpSkill.getSkillId());
                values.put("displayText", rpSkill.getDisplayText());
                values.put("rippleId", userDetails.getRippleUserId());
                values.put("visibilityType", rpSkill.getVisbilityType());
                db.insert("Skill", null, values);
            }

            // True means only that nothing threw. It does not mean that a row matched.
            isAddSuccessful = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isAddSuccessful;

    }

    /**
     * Same steps as updateContactRippleUser, but the row is left with IsSynced 0, so
     * getContactsToSync will report it. updateContacts calls this for a contact whose objectID is
     * already stored.
     */
    public boolean updateLocalContact(RPRippleUser userDetails) {
        boolean isAddSuccessful = false;
        ContentValues values;
        try {
            userDetails.setFirstName(RPUtility.capitalize(userDetails
                    .getFirstName()));

            db = getSQLiteDatabase();

            String strFilter = "";
            String[] filterArgs;
            if (userDetails.getRippleUserId() != null) {
                strFilter = "rippleId = ?";
                filterArgs = new String[]{String.valueOf(userDetails
                        .getRippleUserId())};
                db.delete("Email", "rippleId = ?",
                        new String[]{String.valueOf(userDetails
                                .getRippleUserId())});
                db.delete("PhoneNumber", "rippleId = ?",
                        new String[]{String.valueOf(userDetails
                                .getRippleUserId())});
            } else {
                strFilter = "objectID = ?";
                filterArgs = new String[]{String.valueOf(userDetails
                        .getObjectID())};
                db.delete("Email", "eId = ?",
                        new String[]{String
                                .valueOf(userDetails.getObjectID())});
                db.delete("PhoneNumber", "pId = ?",
                        new String[]{String
                                .valueOf(userDetails.getObjectID())});
            }
            values = new ContentValues();

            values.put("firstName", userDetails.getFirstName());
            values.put("lastName", userDetails.getLastName());
            values.put("userName", userDetails.getUserName());
            values.put("company", userDetails.getCompany());
            values.put("job", userDetails.getJob());
            values.put("picture", userDetails.getProfilePicUrl());
            values.put("pictureLinkLocal", userDetails.getProfilePicLocalUrl());
            values.put("thumbnailLinkLocal", userDetails.getThumbnailPicLocalUrl());
            values.put("thumbnail", userDetails.getThumbnail());
            values.put("portfolioLink", userDetails.getPortfolioLink());
            values.put("website", userDetails.getWebsite());
            values.put("status", userDetails.getStatus());
            values.put("skills", userDetails.getSkills());
            // 0 queues the contact for the next sync pass.
            values.put("IsSynced", 0);
            values.put("lastUpdated", userDetails.getLastUpdated());
            values.put("SearchableData", userDetails.getMetadata());

            db.update("ContactInfo", values, strFilter, filterArgs);

            ArrayList<RPEmail> hashEmails = userDetails.getContactEmails();

            for (RPEmail email : hashEmails) {
                values = new ContentValues();
                values.put("emailId", email.getEmail());
                values.put("eId", userDetails.getObjectID());
                values.put("label", email.getLabel());
                values.put("rippleId", userDetails.getRippleUserId());
                db.insert("Email", null, values);
            }

            ArrayList<RPPhone> numbers = userDetails.getContactNumbers();
            for (RPPhone phone : numbers) {
                values = new ContentValues();
                values.put("phoneNumber", phone.getPhoneNumber());
                values.put("label", phone.getLabel());
                values.put("pId", userDetails.getObjectID());
                values.put("rippleId", userDetails.getRippleUserId());
                values.put("phoneId", phone.getPhoneNoId());
                db.insert("PhoneNumber", null, values);
            }

            db.delete("Skill", "rippleId = ?",
                    new String[]{String.valueOf(userDetails.getRippleUserId())});
            ArrayList<RPSkill> skills = userDetails.getUserSkills();
            for (RPSkill rpSkill : skills) {
                values = new ContentValues();
                values.put("skillId", rpSkill.getSkillId());
                values.put("displayText", rpSkill.getDisplayText());
                values.put("rippleId", userDetails.getRippleUserId());
                values.put("visibilityType", rpSkill.getVisbilityType());
                db.insert("Skill", null, values);
            }

            isAddSuccessful = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isAddSuccessful;

    }

    /**
     * Replaces a local contact's emails and refreshes its first name, last name and job. Phone
     * rows are not touched. The two steps run in separate try blocks, so a failure in the email
     * step still lets the name update run.
     */
    public void updateLocalContactEmailsAndPhone(RPRippleUser userDetails) {
        ContentValues values;
        int deleteCount = 0;

        try {
            db = getSQLiteDatabase();

            // The rippleId IS NULL condition restricts the delete to local-contact emails. Rows
            // with the same eId that belong to a ripple contact survive.
            deleteCount = db.delete("Email", "eId = ? and rippleId IS NULL",
                    new String[]{String.valueOf(userDetails.getObjectID())});

            RPUtility.CCDisplayLog("updateLocalContactEmails Emails deleted count = " + deleteCount);

            ArrayList<RPEmail> hashEmails = userDetails.getContactEmails();

            for (RPEmail email : hashEmails) {
                values = new ContentValues();
                values.put("emailId", email.getEmail());
                values.put("eId", userDetails.getObjectID());
                values.put("label", email.getLabel());
                // No rippleId is put, so the new rows stay NULL there and remain inside the
                // local-contact scope that the delete above uses.
                db.insert("Email", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            values = new ContentValues();
            values.put("firstName", userDetails.getFirstName());
            values.put("lastName", userDetails.getLastName());
            values.put("job", userDetails.getJob());

            // The update is limited to the local contact's own row. A ripple contact sharing the
            // objectID is left unchanged.
            db.update("ContactInfo", values, "objectID= ? and rippleId IS NULL",
                    new String[]{String.valueOf(userDetails.getObjectID())});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every ContactInfo row with this objectID, whether ripple or local. Email and
     * PhoneNumber rows keyed by that objectID are not removed.
     */
    public void deleteFromContactLocalUser(String objectId) {
        db = getSQLiteDatabase();
        try {
            db.delete("ContactInfo", "objectID = ?", new String[]{objectId});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes phone rows by phoneId, whatever contact they belong to.
     */
    public void deleteFromContactLocalNumberById(String phoneId) {
        db = getSQLiteDatabase();
        try {

            db.delete("PhoneNumber", "phoneId = ?", new String[]{phoneId});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every phone row with this exact number string, for ripple and local contacts alike.
     */
    public void deleteFromContactLocalNumber(String phoneNo) {
        db = getSQLiteDatabase();
        try {

            db.delete("PhoneNumber", "phoneNumber = ?", new String[]{phoneNo});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes a ripple contact's emails, phones and ContactInfo row in three separate try blocks,
     * so one failed delete does not stop the next. Skill and Activity rows for the id are left in
     * place.
     */
    public void deleteFromContactRippleUser(int rippleId) {
        db = getSQLiteDatabase();
        try {

            db.delete("Email", "rippleId = ?",
                    new String[]{String.valueOf(rippleId)});

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {

            db.delete("PhoneNumber", "rippleId = ?",
                    new String[]{String.valueOf(rippleId)});

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {

            db.delete("ContactInfo", "rippleId = ?",
                    new String[]{String.valueOf(rippleId)});

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reports whether any ContactInfo row has this ripple id. A query that throws is printed and
     * reported as false.
     */
    public boolean checkContactRippleUser(int rippleID) {

        Cursor cursor = null;
        db = getSQLiteDatabase();
        boolean res = false;
        try {
            // The id is an int, so the quoted text holds only digits. SQLite converts that text to
            // a number through the column's integer affinity, so it matches rows stored as
            // integers.
            cursor = db.rawQuery("SELECT * FROM ContactInfo WHERE rippleId = '"
                    + rippleID + "'", null);
            if (cursor.getCount() > 0) {

                res = true;
            } else {
                res = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return res;

    }

    /**
     * Reports whether any ContactInfo row, ripple or local, has this objectID. It performs the
     * same query as isLocalContactPresent.
     */
    public boolean checkContactWithObjectId(String objectID) {

        Cursor cursor = null;
        db = getSQLiteDatabase();
        boolean res = false;
        try {
            cursor = db.rawQuery("SELECT * FROM ContactInfo WHERE objectID = ?",
                    new String[]{String.valueOf(objectID)});
            if (cursor.getCount() > 0) {

                res = true;
            } else {
                res = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return res;

    }

    /**
     * Reports whether any phone row, of any contact, holds exactly this number string. Errors are
     * printed and reported as false.
     */
    public Boolean checkRippleUserPresentWithNumber(String phoneNo) {
        Cursor cursor = null;
        db = getSQLiteDatabase();
        Boolean res = false;
        try {
            cursor = db.rawQuery("SELECT * FROM PhoneNumber WHERE phoneNumber = ?",
                    new String[]{String.valueOf(phoneNo)});
            if (cursor.getCount() > 0) {

                res = true;
            } else {
                res = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return res;

    }

    /**
     * Picks one of the user's numbers and deletes every PhoneNumber row holding it, returning the
     * number of rows removed. The number is the first with getPrimary() equal to 1, or the first
     * in the list if none is primary. For [A primary 0, B primary 1, C primary 1] it picks B. A
     * null or empty list, or a null first entry, returns 0 without touching the table.
     */
    public int deleteLocalContactWithNumber(RPRippleUser user) {
        int result = 0;
        db = getSQLiteDatabase();
        try {
            if (user.getContactNumbers() != null && user.getContactNumbers().size() > 0
                    && user.getContactNumbers().get(0) != null) {
                String num = user.getContactNumbers().get(0).getPhoneNumber();
                // The first primary number wins over the first number
                for (RPPhone phone : user.getContactNumbers()) {
                    if (phone.getPrimary() == 1) {
                        num = phone.getPhoneNumber();
                        break;
                    }
                }
                // The delete matches on the number alone, so rows belonging to ripple contacts are
                // removed along with local ones.
                result = db.delete("PhoneNumber", "phoneNumber = ?", new String[]{num});
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Unlike checkRippleUserPresentWithNumber, this counts only phone rows tagged with a ripple
     * id. A number held only by local contacts therefore gives false.
     */
    public Boolean contactNumberIsARippleUser(String phoneNo) {
        Cursor cursor = null;
        db = getSQLiteDatabase();
        Boolean isARippleUser = false;
        try {
            cursor = db.rawQuery("SELECT * FROM PhoneNumber WHERE phoneNumber = ? AND rippleId IS NOT NULL",
                    new String[]{String.valueOf(phoneNo)});
            if (cursor.getCount() > 0) {
                isARippleUser = true;
            } else {
                isARippleUser = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isARippleUser;
    }

    /**
     * Picks the user's primary or first number by the same rule as deleteLocalContactWithNumber,
     * then looks for a phone row with that number and a non-null pId. It returns null when the
     * user has no numbers, when no row matches, or when the query throws.
     */
    public String getObjectIdOfNumber(RPRippleUser user) {
        Cursor cursor = null;
        db = getSQLiteDatabase();
        String objectId = null;
        try {
            if (user.getContactNumbers() != null && user.getContactNumbers().size() > 0
                    && user.getContactNumbers().get(0) != null) {
                String num = user.getContactNumbers().get(0).getPhoneNumber();
                for (RPPhone phone : user.getContactNumbers()) {
                    if (phone.getPrimary() == 1) {
                        num = phone.getPhoneNumber();
                        break;
                    }
                }

                cursor = db.rawQuery("SELECT * FROM PhoneNumber WHERE phoneNumber = ? and pId IS NOT NULL",
                        new String[]{String.valueOf(num)});
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        // The value returned is the matching row's phoneId column, read as an int
                        // and turned into decimal text, and not its pId.
                        objectId = String.valueOf(cursor.getInt(cursor
                                .getColumnIndex("phoneId")));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return objectId;
    }

    /**
     * Reports whether any phone row has this phoneId, whatever contact owns it.
     */
    public Boolean checkContactLocalUser(String phoneId) {
        Cursor cursor = null;
        db = getSQLiteDatabase();
        Boolean res = false;
        try {
            cursor = db.rawQuery("SELECT * FROM PhoneNumber WHERE phoneId = ?",
                    new String[]{String.valueOf(phoneId)});
            if (cursor.getCount() > 0) {

                res = true;
            } else {
                res = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return res;

    }

    /**
     * Reports whether the number belongs to at least one local contact, meaning a phone row with
     * this number and a NULL rippleId.
     */
    public Boolean checkContactLocalNumber(String phoneNo) {
        Cursor cursor = null;
        db = getSQLiteDatabase();
        Boolean res = false;
        try {
            cursor = db.rawQuery("SELECT * FROM PhoneNumber WHERE phoneNumber = ? AND rippleId IS NULL",
                    new String[]{String.valueOf(phoneNo)});
            if (cursor.getCount() > 0) {

                res = true;
            } else {
                res = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return res;

    }

    /**
     * Appends one statistics row. There is no try block, and the insert result is not checked.
     */
    public void addStatistics(RPStatistics stats) {
        ContentValues values;
        db = getSQLiteDatabase();

        values = new ContentValues();

        values.put("functionalityId", stats.getFunctionalityID());
        values.put("rippleOnDate", stats.getRippleOnDate());
        values.put("targetUserId", stats.getTargetUerID());
        values.put("dropbowlId", stats.getDropBowlID());
        values.put("targetPlatform", stats.getTargetPlatform());

        db.insert("Statistics", null, values);

    }

    /**
     * Returns every statistics row in the order the table yields them, or an empty list when there
     * are none.
     */
    public ArrayList<RPStatistics> getStatistics() {
        Cursor cursor = null;
        db = getSQLiteDatabase();
        ArrayList<RPStatistics> stats = new ArrayList<RPStatistics>();

        cursor = db.rawQuery("SELECT * FROM Statistics", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    RPStatistics statistics = new RPStatistics(cursor);
                    stats.add(statistics);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return stats;
    }

    /**
     * Removes all statistics rows, for example after getStatistics has been used.
     */
    public void clearStatistics() {
        db = getSQLiteDatabase();
        db.delete("Statistics", null, null);
    }

    /**
     * Targets local contacts, the ContactInfo rows with a NULL rippleId. Their email and phone
     * rows are not part of this statement.
     */
    public void clearLocalContacts() {
        db = getSQLiteDatabase();
        Cursor cursor = null;
        // SQLite table names are case-insensitive, so contactInfo refers to the ContactInfo table.
        cursor = db.rawQuery("DELETE FROM contactInfo WHERE rippleId IS NULL",
                null);
        if (cursor != null) {
            RPUtility.CCDisplayLog("Delete count after: " + cursor.getCount());
            cursor.close();
        }
    }

    /**
     * Inserts or updates a local contact keyed by objectID. If a row exists, updateLocalContact
     * runs; otherwise addLocalContact does. The result is whatever the last of those calls
     * returned, and false if the lookup itself failed.
     */
    public boolean updateContacts(RPRippleUser userDetails) {
        boolean success = false;
        db = getSQLiteDatabase();
        Cursor cursor = null;
        cursor = db.rawQuery(
                "SELECT * FROM ContactInfo WHERE objectID = ?",
                new String[]{String.valueOf(userDetails.getObjectID())});
        try {
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    // updateLocalContact runs once for every row with this objectID. With
                    // duplicates, the same update repeats and only the last result is kept.
                    do {
                        success = updateLocalContact(userDetails);
                    } while (cursor.moveToNext());
                }
            } else if (cursor != null && cursor.getCount() == 0) {
                // The count of 0 is checked explicitly, so a null cursor leaves success false
                // without attempting an insert.
                success = addLocalContact(userDetails);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return success;
    }

    /**
     * Inserts a batch of contacts, with their emails, phones and phone-to-objectID mappings, in
     * one transaction. If any insert returns -1, the whole batch is rolled back and false is
     * returned. The cached connection must already be open, because the transaction begins before
     * getSQLiteDatabase is called.
     */
    public boolean addLocalContacts(ArrayList<RPRippleUser> userDetailsArray) {
        ContentValues values;

        boolean isAddSuccessful = true;
        // Grouping the batch in one transaction turns many separate commits into a single one and
        // lets one failed insert undo the whole batch.
        db.beginTransaction();

        for (int nCount = 0; nCount < userDetailsArray.size(); nCount++) {
            RPRippleUser userDetails = userDetailsArray.get(nCount);
            userDetails.setFirstName(RPUtility.capitalize(userDetails
                    .getFirstName()));
            RPUtility.CCDisplayLog("Ripple1Adding user");
            db = getSQLiteDatabase();
            values = new ContentValues();
            values.put("rippleId", userDetails.getRippleUserId());
            values.put("objectID", userDetails.getObjectID());
            values.put("firstName", userDetails.getFirstName());
            values.put("lastName", userDetails.getLastName());
            values.put("userName", userDetails.getUserName());
            values.put("company", userDetails.getCompany());
            values.put("job", userDetails.getJob());
            values.put("picture", userDetails.getProfilePicUrl());
            values.put("portfolioLink", userDetails.getPortfolioLink());
            values.put("website", userDetails.getWebsite());
            values.put("status", userDetails.getStatus());
            values.put("skills", userDetails.getSkills());
            values.put("IsSynced", userDetails.isSynced());
            values.put("lastUpdated", userDetails.getLastUpdated());
            long result = db.insert("ContactInfo", null, values);
            // A failed ContactInfo insert stops the outer loop at once. Any rows already written
            // in the batch are undone at endTransaction.
            if (result == -1) {
                isAddSuccessful = false;
                break;
            }
            db.delete("Email", "rippleId = ?",
                    new String[]{String.valueOf(userDetails.getRippleUserId())});

            ArrayList<RPEmail> hashEmails = userDetails.getContactEmails();

            for (RPEmail email : hashEmails) {
                values = new ContentValues();
                values.put("emailId", email.getEmail());
                values.put("label", email.getLabel());
                values.put("eId", userDetails.getObjectID());
                values.put("rippleId", userDetails.getRippleUserId());
                result = db.insert("Email", null, values);
                // This break leaves only the email loop, so the phones and the remaining contacts
                // are still processed. isAddSuccessful stays false, and everything is rolled back
                // at the end.
                if (result == -1) {
                    isAddSuccessful = false;
                    break;
                }
            }
            db.delete("PhoneNumber", "rippleId = ?",
                    new String[]{String.valueOf(userDetails.getRippleUserId())});

            ArrayList<RPPhone> numbers = userDetails.getContactNumbers();
            for (RPPhone phone : numbers) {
                values = new ContentValues();
                values.put("phoneNumber", phone.getPhoneNumber());
                values.put("label", phone.getLabel());
                values.put("pId", userDetails.getObjectID());
                values.put("rippleId", userDetails.getRippleUserId());
                values.put("phoneId", phone.getPhoneNoId());
                result = db.insert("PhoneNumber", null, values);
                if (result == -1) {
                    isAddSuccessful = false;
                    break;
                }
                // Each stored number also gets a num_objectid row, which
                // getObjectIdFromPhoneObjectId uses later to map a number back to its contact.
                addPhoneAndObjectId(phone.getPhoneNumber(),
                        userDetails.getObjectID());
            }
        }
        // setTransactionSuccessful is called only when every insert succeeded. Without it,
        // endTransaction rolls back everything written since beginTransaction.
        if (isAddSuccessful) {
            db.setTransactionSuccessful();
            RPUtility.CCDisplayLog("Add Contacts to DB Transaction Committed");
        } else {
            RPUtility
                    .CCDisplayLog("Add Contacts to DB Transaction Rolled Back");
        }
        db.endTransaction();
        return isAddSuccessful;

    }

    /**
     * Single-contact form of addLocalContacts. It writes the ContactInfo row with IsSynced 0, the
     * emails, the phones and their num_objectid mappings in one transaction, and returns false
     * with nothing kept as soon as one insert fails. Like the batch form, it needs the cached
     * connection to be open before it begins the transaction.
     */
    public boolean addLocalContact(RPRippleUser contact) {
        ContentValues values;

        boolean isAddSuccessful = true;
        db.beginTransaction();

        RPRippleUser userDetails = contact;
        userDetails.setFirstName(RPUtility.capitalize(userDetails
                .getFirstName()));
        RPUtility.CCDisplayLog("Ripple1Adding user");
        db = getSQLiteDatabase();
        values = new ContentValues();
        values.put("rippleId", userDetails.getRippleUserId());
        values.put("objectID", userDetails.getObjectID());
        values.put("firstName", userDetails.getFirstName());
        values.put("lastName", userDetails.getLastName());
        values.put("userName", userDetails.getUserName());
        values.put("company", userDetails.getCompany());
        values.put("job", userDetails.getJob());
        values.put("picture", userDetails.getProfilePicUrl());
        values.put("portfolioLink", userDetails.getPortfolioLink());
        values.put("website", userDetails.getWebsite());
        values.put("status", userDetails.getStatus());
        values.put("skills", userDetails.getSkills());
        values.put("IsSynced", 0);
        values.put("lastUpdated", userDetails.getLastUpdated());
        long result = db.insert("ContactInfo", null, values);
        // Ending the transaction without marking it successful rolls it back. The early return
        // therefore leaves no partial contact behind.
        if (result == -1) {
            isAddSuccessful = false;
            db.endTransaction();
            return isAddSuccessful;
        }
        db.delete("Email", "rippleId = ?",
                new String[]{String.valueOf(userDetails.getRippleUserId())});

        ArrayList<RPEmail> hashEmails = userDetails.getContactEmails();

        for (RPEmail email : hashEmails) {
            values = new ContentValues();
            values.put("emailId", email.getEmail());
            values.put("label", email.getLabel());
            values.put("eId", userDetails.getObjectID());
            values.put("rippleId", userDetails.getRippleUserId());
            result = db.insert("Email", null, values);
            if (result == -1) {
                isAddSuccessful = false;
                db.endTransaction();
                return isAddSuccessful;
            }
        }

        db.delete("PhoneNumber", "rippleId = ?",
                new String[]{String.valueOf(userDetails.getRippleUserId())});

        ArrayList<RPPhone> numbers = userDetails.getContactNumbers();
        for (RPPhone phone : numbers) {
            values = new ContentValues();
            values.put("phoneNumber", phone.getPhoneNumber());
            values.put("label", phone.getLabel());
            values.put("pId", userDetails.getObjectID());
            values.put("rippleId", userDetails.getRippleUserId());
            values.put("phoneId", phone.getPhoneNoId());
            result = db.insert("PhoneNumber", null, values);
            if (result == -1) {
                isAddSuccessful = false;
                db.endTransaction();
                return isAddSuccessful;
            }
            // addPhoneAndObjectId writes on the same connection, so its row is part of this
            // transaction and is rolled back with it. Its own insert result is not checked here.
            addPhoneAndObjectId(phone.getPhoneNumber(),
                    userDetails.getObjectID());
        }

        if (isAddSuccessful) {
            db.setTransactionSuccessful();
            RPUtility.CCDisplayLog("Add Contacts to DB Transaction Committed");
        } else {
            RPUtility
                    .CCDisplayLog("Add Contacts to DB Transaction Rolled Back");
        }
        // Reached only after every insert succeeded, so the transaction was marked successful and
        // commits here.
        db.endTransaction();
        return isAddSuccessful;

    }

    /**
     * Reports whether any ContactInfo row has this objectID, whether ripple or local. The check is
     * the same as checkContactWithObjectId.
     */
    public boolean isLocalContactPresent(String objectId) {
        Cursor cursor = null;
        db = getSQLiteDatabase();
        boolean res = false;
        try {
            cursor = db.rawQuery("SELECT * FROM ContactInfo WHERE objectID = ?",
                    new String[]{String.valueOf(objectId)});
            if (cursor.getCount() > 0) {
                res = true;
            } else {
                res = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return res;
    }

    /**
     * Marks each given contact as synced, both on the object and in ContactInfo by objectID. A
     * null or empty list does nothing.
     */
    public void setContactSynced(ArrayList<RPRippleUser> contacts) {
        if (contacts != null && contacts.size() > 0) {
            String query;
            for (int nCount = 0; nCount < contacts.size(); nCount++) {
                // The in-memory flags are set before the database is touched. If the transaction
                // below rolls back, the objects still say they are synced.
                contacts.get(nCount).setSynced(1);
            }

            db = getSQLiteDatabase();
            query = "UPDATE ContactInfo SET IsSynced=1 WHERE objectID = ?";
            // All the updates share one transaction. The finally block ends it, so an execSQL that
            // throws rolls back every update in the batch.
            db.beginTransaction();
            try {
                for (int nCount = 0; nCount < contacts.size(); nCount++) {
                    db.execSQL(query, new Object[]{String.valueOf(contacts
                            .get(nCount).getObjectID())});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

    }

    /**
     * Stores a JSON payload in DropBowlOffline, first clearing all existing rows when
     * deleteExisting is true.
     */
    public void addDropBowlJson(String jsonString, boolean deleteExisting) {
        db = getSQLiteDatabase();
        if (deleteExisting) {
            // The where clause "1" matches every row, so the whole table is emptied before the new
            // payload is inserted.
            db.delete("DropBowlOffline", "1", null);
        }
        ContentValues values = new ContentValues();
        values.put("dropBowlsJson", jsonString);

        db.insert("DropBowlOffline", null, values);
    }

    /**
     * Stores a JSON payload for one statistics type. deleteExisting removes only the earlier rows
     * of that same type, so other types keep theirs.
     */
    public void addStatisticsJson(String jsonString, int type,
                                  boolean deleteExisting) {
        db = getSQLiteDatabase();
        if (deleteExisting) {
            db.delete("StatsOffline", "statusType=?",
                    new String[]{String.valueOf(type)});
        }
        ContentValues values = new ContentValues();
        values.put("statusType", type);
        values.put("statsJson", jsonString);

        db.insert("StatsOffline", null, values);
    }

    /**
     * Returns every stored payload, ordered by rowid, or an empty list when none exist.
     */
    public ArrayList<String> getDropBowlJsonString() {
        ArrayList<String> jsonArrayList = new ArrayList<String>();
        db = getSQLiteDatabase();

        String query = "SELECT * FROM DropBowlOffline ORDER BY rowid";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    jsonArrayList.add(cursor.getString(cursor
                            .getColumnIndex("dropBowlsJson")));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return jsonArrayList;
    }

    /**
     * Returns the payload with the lowest rowid for this type, or null if the type has none.
     * Further rows for the type are ignored.
     */
    public String getStatsJsonString(int type) {
        String jsonString = null;
        db = getSQLiteDatabase();

        String query = "SELECT * FROM StatsOffline WHERE statusType=" + type
                + " ORDER BY rowid";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                jsonString = cursor.getString(cursor
                        .getColumnIndex("statsJson"));
            }
            cursor.close();
        }

        return jsonString;
    }

    /**
     * Records one phone-number-to-objectID pair in num_objectid. The table has no key, so repeated
     * calls store repeated pairs. Errors are printed and swallowed.
     */
    public void addPhoneAndObjectId(String phoneNo, String objectId) {
        try {

            db = getSQLiteDatabase();
            ContentValues values = new ContentValues();
            values.put("phoneNumber", phoneNo);
            values.put("objectID", objectId);

            long result = db.insert("num_objectid", null, values);
            if (result >= 0) {
                RPUtility.CCDisplayLog("addPhoneAndObjectId phoneNo" + phoneNo
                        + " objectId " + objectId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the objectID of the first num_objectid row whose number equals the given text, or
     * null when none matches or the lookup throws. The result is logged in both cases.
     */
    public String getObjectIdFromPhoneObjectId(String phNumber) {
        String onjId = null;
        String query = "SELECT * FROM num_objectid";
        Cursor cursor = null;
        try {
            db = getSQLiteDatabase();
            cursor = db.rawQuery(query, null);
            cursor.close();
            // The number must match the stored text exactly, so "+1 555" and "1555" are different
            // keys.
            cursor = db.query("num_objectid", null, "phoneNumber=?",
                    new String[]{phNumber}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    onjId = cursor
                            .getString(cursor.getColumnIndex("objectID"));
                    RPUtility.CCDisplayLog("getObjectIdFromPhoneObjectId phoneNo"
                            + phNumber + " objectId " + onjId);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            RPUtility
                    .CCDisplayLog("getObjectIdFromPhoneObjectId Exception");
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();

            }

        }
        RPUtility.CCDisplayLog("getObjectIdFromPhoneObjectId phoneNo" + phNumber
                + " objectId " + onjId);
        return onjId;
    }

    /**
     * Returns the lastUpdated value of the first row when ContactInfo is sorted by lastUpdated
     * descending. It falls back to "0" when the table is empty or that value is null or empty. The
     * cached connection must already be open, because it is used directly here.
     */
    public String getLatestSyncTime() {
        String lastSyncTime = "0";
        Cursor cursor = db
                .rawQuery(
                        "SELECT * FROM ContactInfo ORDER BY lastUpdated DESC",
                        null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    RPRippleUser rpUser = new RPRippleUser(cursor);
                    if (rpUser.getLastUpdated() != null
                            && !rpUser.getLastUpdated().equals("")) {
                        lastSyncTime = rpUser.getLastUpdated();
                    }
                }
            }
            cursor.close();
        }
        return lastSyncTime;

    }

    /**
     * Returns contacts still marked IsSynced 0, sorted by firstName, with emails and phones filled
     * in; skills are not loaded. Like getContactUsersAsync, it drops and deletes local contacts
     * that end up with no phone.
     */
    public ArrayList<RPRippleUser> getContactsToSync() {
        Cursor cursor = null;
        ArrayList<RPRippleUser> userContacts = null;

        db = getSQLiteDatabase();
        userContacts = new ArrayList<RPRippleUser>();

        cursor = db
                .rawQuery(
                        "SELECT * FROM ContactInfo WHERE IsSynced = 0  ORDER BY firstName",
                        null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        RPRippleUser rpUser = new RPRippleUser(cursor);
                        userContacts.add(rpUser);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }

        for (int cnt = 0; cnt < userContacts.size(); cnt++) {
            RPRippleUser user = userContacts.get(cnt);

            if (user.getRippleUserId() != null) {
                Cursor cursorEmail = null;
                try {
                    cursorEmail = db
                            .rawQuery(
                                    "SELECT * FROM Email WHERE rippleId = ?",
                                    new String[]{String.valueOf(user.getRippleUserId())});
                    if (cursorEmail != null) {
                        if (cursorEmail.moveToFirst()) {
                            do {
                                user.getContactEmails().add(
                                        new RPEmail(cursorEmail));
                            } while (cursorEmail.moveToNext());
                        }
                    }

                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorEmail != null) {
                        cursorEmail.close();
                    }
                }

                Cursor cursorPhone = null;
                try {

                    cursorPhone = db.rawQuery(
                            "SELECT * FROM PhoneNumber WHERE rippleId = ?",
                            new String[]{String.valueOf(user.getRippleUserId())});
                    if (cursorPhone != null) {
                        if (cursorPhone.moveToFirst()) {
                            do {
                                user.getContactNumbers().add(
                                        new RPPhone(cursorPhone));
                            } while (cursorPhone.moveToNext());
                        }
                    }

                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorPhone != null) {
                        cursorPhone.close();
                    }
                }

            } else {
                Cursor cursorEmail = null;
                try {

                    cursorEmail = db.rawQuery(
                            "SELECT * FROM Email WHERE eId = ?",
                            new String[]{String.valueOf(user.getObjectID())});
                    if (cursorEmail != null) {
                        if (cursorEmail.moveToFirst()) {
                            do {
                                user.getContactEmails().add(
                                        new RPEmail(cursorEmail));
                            } while (cursorEmail.moveToNext());
                        }
                    }

                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorEmail != null) {
                        cursorEmail.close();
                    }
                }

                Cursor cursorPhone = null;
                try {

                    cursorPhone = db
                            .rawQuery(
                                    "SELECT * FROM PhoneNumber WHERE pId = ?",
                                    new String[]{String.valueOf(user.getObjectID())});
                    if (cursorPhone != null) {
                        if (cursorPhone.moveToFirst()) {
                            do {
                                user.getContactNumbers().add(
                                        new RPPhone(cursorPhone));
                            } while (cursorPhone.moveToNext());
                        }
                    }

                } catch (Exception e) {
                    RPUtility.CCDisplayLog(e.getMessage());
                } finally {
                    if (cursorPhone != null) {
                        cursorPhone.close();
                    }
                    if (user.getContactNumbers().size() == 0) {
                        userContacts.remove(user);
                        // Stepping cnt back after a removal makes the next pass look at the entry
                        // that moved into this position.
                        cnt--;
                        deleteFromContactLocalUser(user.getObjectID());
                    }

                }
            }
        }
        return userContacts;

    }

    /**
     * Stores the local picture path on ContactInfo rows matching the ripple id. The cached
     * connection must already be open, because db is used without getSQLiteDatabase.
     */
    public void updateProfilePictureLocalPath(String userId, String ImagePath) {
        ContentValues values;
        String strFilter = "rippleId = ?";
        values = new ContentValues();

        values.put("pictureLinkLocal", ImagePath);
        db.update("ContactInfo", values, strFilter,
                new String[]{String.valueOf(userId)});
    }

    /**
     * Stores the local thumbnail path for the ripple id and returns how many rows changed, 0 when
     * none match. Like updateProfilePictureLocalPath, it needs the cached connection to be open
     * already.
     */
    public int updateThumbnailLocalPath(String userId, String ImagePath) {
        int num = 0;
        ContentValues values;
        String strFilter = "rippleId = ?";
        values = new ContentValues();

        values.put("thumbnailLinkLocal", ImagePath);
        num = db.update("ContactInfo", values, strFilter,
                new String[]{String.valueOf(userId)});
        return num;
    }

    /**
     * Inserts an activity marked active. The result is true when SQLite returned a row id, and
     * false when the insert failed or threw.
     */
    public boolean addContactActivity(RPActivity rpActivity) {
        boolean lIsDone = false;
        try {
            ContentValues values;

            db = getSQLiteDatabase();
            values = new ContentValues();

            values.put("activityType", rpActivity.getActivityType());
            values.put("rippleUserId", rpActivity.getRippleUserId());
            values.put("activityText", rpActivity.getActivityText());
            values.put("latitude", rpActivity.getLatitude());
            values.put("longitude", rpActivity.getLongitude());
            values.put("address", rpActivity.getAddress());
            values.put("isActive", 1);
            values.put("timeStamp", rpActivity.getTimeStamp());

            if ((db.insert("Activity", null, values)) >= 0) {
                lIsDone = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lIsDone;
    }

    /**
     * Queues a card-share request with status QUEUED, so getQueuedShareRequests will pick it up.
     * It returns true when the insert produced a row id.
     */
    public boolean queueCardShareRequest(RPCardShareRequest rpCardShareRequest) {
        boolean lIsDone = false;
        try {
            ContentValues values;

            db = getSQLiteDatabase();
            values = new ContentValues();

            values.put("message", rpCardShareRequest.getMessage());
            values.put("phoneNumber", rpCardShareRequest.getPhoneNumber());
            values.put("phoneCode", rpCardShareRequest.getCountryCode());
            values.put("shareLink", rpCardShareRequest.getShareLink());
            values.put("requestStatus", "QUEUED");

            if ((db.insert("CardShareRequest", null, values)) >= 0) {
                lIsDone = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lIsDone;
    }

    /**
     * Sets the status of one request by requestId and returns the number of rows changed. That is
     * 1 for an existing request, and 0 when the id is unknown or the update throws.
     */
    public int updateCardShareRequestStatus(int shareRequestId, String status) {
        int numRowsAffected = 0;
        try {
            ContentValues values;
            db = getSQLiteDatabase();
            String strFilter = "requestId=" + shareRequestId;
            values = new ContentValues();
            values.put("requestStatus", status);
            numRowsAffected = db.update("CardShareRequest", values, strFilter, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return numRowsAffected;
    }

    /**
     * Returns up to 100 requests still in QUEUED status. The query has no ORDER BY, so which
     * requests make up the batch follows SQLite's scan order.
     */
    public List<RPCardShareRequest> getQueuedShareRequests() {
        Cursor cursor = null;
        db = getSQLiteDatabase();
        List<RPCardShareRequest> requests = new ArrayList<RPCardShareRequest>();

        cursor = db.rawQuery("SELECT * FROM CardShareRequest WHERE requestStatus = 'QUEUED' LIMIT 100", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    RPCardShareRequest rpCardShareRequest = new RPCardShareRequest(cursor);
                    requests.add(rpCardShareRequest);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return requests;
    }


    /**
     * Rewrites every stored field of the activity with this activityId, including isActive.
     * Setting isActive to 0 hides it from getContactActivities and getActivitesCount. It returns
     * the number of rows changed, or 0 on error.
     */
    public int updateContactActivity(RPActivity rpActivity) {
        int numRowsAffected = 0;
        try {
            ContentValues values;

            db = getSQLiteDatabase();
            values = new ContentValues();
            String strFilter = "activityId=" + rpActivity.getActivityId();

            values.put("activityType", rpActivity.getActivityType());
            values.put("rippleUserId", rpActivity.getRippleUserId());
            values.put("activityText", rpActivity.getActivityText());
            values.put("latitude", rpActivity.getLatitude());
            values.put("longitude", rpActivity.getLongitude());
            values.put("address", rpActivity.getAddress());
            values.put("isActive", rpActivity.getIsActive());
            values.put("timeStamp", rpActivity.getTimeStamp());


            numRowsAffected = db.update("Activity", values, strFilter, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return numRowsAffected;
    }

    /**
     * Returns the active activities of one contact, with the newest timeStamp first. A null id
     * turns into "rippleUserId = null", which never matches, so the list is empty.
     */
    public List<RPActivity> getContactActivities(Integer rippleUserId) {
        Cursor cursor = null;

        db = getSQLiteDatabase();
        List<RPActivity> rpActivities = new ArrayList<RPActivity>();

        cursor = db.rawQuery("SELECT * FROM Activity WHERE rippleUserId = " + rippleUserId + " and isActive = 1 ORDER BY timeStamp DESC", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    RPActivity rpActivity = new RPActivity(cursor);
                    rpActivities.add(rpActivity);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return rpActivities;
    }

    /**
     * Same as the one-argument form, but returns at most limit rows. For a limit of 5 it returns
     * the five newest active activities.
     */
    public List<RPActivity> getContactActivities(Integer rippleUserId, int limit) {
        Cursor cursor = null;

        db = getSQLiteDatabase();
        List<RPActivity> rpActivities = new ArrayList<RPActivity>();

        cursor = db.rawQuery("SELECT * FROM Activity WHERE rippleUserId = " + rippleUserId + " and isActive = 1 ORDER BY timeStamp DESC LIMIT " + limit, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    RPActivity rpActivity = new RPActivity(cursor);
                    rpActivities.add(rpActivity);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return rpActivities;
    }

    /**
     * Used only inside onUpgrade, with the database being upgraded. It sets lastUpdated to 0 on
     * every ripple contact and returns how many rows changed.
     */
    private int resetLastUpdatedDate(SQLiteDatabase db) {
        int affectedRows = 0;
        String strFilter = "rippleId IS NOT NULL ";
        ContentValues values = new ContentValues();
        values.put("lastUpdated", 0);

        affectedRows = db.update("ContactInfo", values, strFilter, null);
        return affectedRows;
    }

    /**
     * Counts ripple contacts by fetching their rows and reading the cursor size. The ORDER BY does
     * not affect the count.
     */
    public int getRippleCardCount() {
        Cursor cursor = null;
        int cnt = 0;
        db = getSQLiteDatabase();
        cursor = db.rawQuery(
                "SELECT * FROM ContactInfo WHERE rippleId IS NOT NULL ORDER BY firstName", null);
        cnt = cursor.getCount();
        cursor.close();

        return cnt;
    }

    /**
     * Counts the contact's active activities, the same rows getContactActivities returns without a
     * limit.
     */
    public int getActivitesCount(Integer rippleUserId) {
        Cursor cursor = null;
        int cnt = 0;
        db = getSQLiteDatabase();
        cursor = db.rawQuery(
                "SELECT * FROM Activity WHERE rippleUserId = " + rippleUserId + " and isActive = 1 ORDER BY timeStamp", null);
        cnt = cursor.getCount();
        cursor.close();

        return cnt;
    }
}
