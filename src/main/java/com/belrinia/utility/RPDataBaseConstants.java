/*
 * Names the SQLite database file and its version, the table and column name strings, and the
 * CREATE TABLE and ALTER TABLE statements built from them by string concatenation when the class
 * is initialized. Column constants are reused across tables. For example, RippleID appears in
 * UserInfo, ContactInfo, Skill, PhoneNumber and Email, so changing one constant changes every
 * statement that embeds it. It also changes every query built from it. Each CREATE statement uses
 * IF NOT EXISTS, so running it on a database that already has the table leaves that table and its
 * rows unchanged. The ALTER statements add single columns that the CREATE statements for
 * ContactInfo and UserInfo already define.
 */
package com.belrinia.utility;

public class RPDataBaseConstants {
    public static final String DB_NAME = "ripple.sqlite";
    public static final int DB_VERSION = 6;

    /**
     * Table names; each CREATE statement below embeds one of these, so code that reads or writes a
     * table must use the same constant to reach the table that statement made.
     */
    public static final String TABLE_RP_USER_INFO = "UserInfo";
    public static final String TABLE_RP_SKILL = "Skill";
    public static final String TABLE_RP_LOCAL_CONTACTS = "LocalContacts";
    public static final String TABLE_RP_PHONE_NUMBER = "PhoneNumber";
    public static final String TABLE_RP_EMAIL = "Email";
    public static final String TABLE_COUNTRY = "countries";
    public static final String TABLE_RP_CONTACT_INFO = "ContactInfo";
    public static final String TABLE_RP_TUTORIAL = "Tutorial";
    public static final String TABLE_RP_CONTACT_ACTIVITY = "Activity";
    public static final String TABLE_NUMBER_OBJECTID = "num_objectid";
    public static final String TABLE_STATS_OFFLINE = "StatsOffline";
    public static final String TABLE_DROP_BOWL_OFFLINE = "DropBowlOffline";
    public static final String TABLE_RP_CARD_SHARE_REQUEST = "CardShareRequest";

    /**
     * Column names shared by several tables; the same string names a column in every statement
     * that concatenates it, so one edit here renames that column everywhere it is used.
     */
    public static final String RippleID = "rippleId";
    public static final String CID = "cId";
    public static final String EmailID = "emailId";
    public static final String ViewId = "view";
    public static final String IsSelected = "isSelected";
    public static final String Heading = "heading";
    public static final String SubHeading = "subHeading";
    public static final String Constant = "constant";
    public static final String TUTORIAL_ID = "tutorialId";
    public static final String Order = "order";
    public static final String Padding = "padding";
    public static final String IsShown = "isShown";
    public static final String OnScreen = "onScreen";
    public static final String ISRegistered = "isRegistered";
    public static final String IsAccepted = "isAccepted";
    public static final String LastUpdated = "lastUpdated";
    public static final String ContactVersion = "contactVersion";
    public static final String ObjectID = "objectID";
    public static final String SearchableData = "SearchableData";
    public static final String IsSynced = "IsSynced";
    public static final String PictureLinkLocal = "pictureLinkLocal";
    public static final String ThumbnailLinkLocal = "thumbnailLinkLocal";

    /**
     * Row identifier columns: EID belongs to the Email table and PID to the PhoneNumber table.
     */
    public static final String EID = "eId";
    public static final String PID = "pId";

    public static final String Password = "password";
    public static final String FirstName = "firstName";
    public static final String LastName = "lastName";
    public static final String UserName = "userName";
    public static final String Company = "company";
    public static final String Website = "website";
    public static final String Job = "job";
    public static final String Skills = "skills";
    public static final String Status = "status";
    public static final String PortfolioLink = "portfolioLink";
    public static final String Thumbnail = "thumbnail";
    public static final String Picture = "picture";

    /**
     * HasRipple and Label are PhoneNumber table columns; Label also appears in Email, and
     * PhoneNumber also appears in LocalContacts and num_objectid.
     */
    public static final String HasRipple = "hasRipple";
    public static final String Label = "label";
    public static final String PhoneNumber = "phoneNumber";

    public static final String UserID = "userId";
    public static final String IsRippleContact = "sRippleContact";

    /**
     * Skill table columns come first, then the offline tables' payload columns; ID is the row
     * column shared by num_objectid, StatsOffline and DropBowlOffline, and UNIQUE_PHONEID belongs
     * to PhoneNumber.
     */
    public static final String SKILL_ID = "skillId";
    public static final String DISPLAY_TEXT = "displayText";
    public static final String VISIBILITY_TYPE = "visibilityType";
    public static final String STATS_JSON = "statsJson";
    public static final String STATS_TYPE = "statusType";
    public static final String DROP_BOWLS_JSON = "dropBowlsJson";
    public static final String ID = "Id";
    public static final String UNIQUE_PHONEID = "phoneId";

    /**
     * Columns of the Activity table; ACTIVITY_ID is its autoincrementing primary key.
     */
    public static final String ACTIVITY_ID = "activityId";
    public static final String ACTIVITY_RIPPLE_USER_ID = "rippleUserId";
    public static final String ACTIVITY_TYPE = "activityType";
    public static final String ACTIVITY_LOCATION_LATITUDE = "latitude";
    public static final String ACTIVITY_LOCATION_LONGITUDE = "longitude";
    public static final String ACTIVITY_LOCATION_ADDRESS = "address";
    public static final String ACTIVITY_TEXT = "activityText";
    public static final String ACTIVITY_TIMESTAMP = "timeStamp";
    public static final String ACTIVITY_IS_ACTIVE = "isActive";

    /**
     * Statistics Table Attributes
     */
    public static final String TABLE_RP_STATISTICS = "Statistics";
    /**
     * These four columns appear only in Create_Table_STATISTICS.
     */
    public static final String RIPPLE_ON_DATE = "rippleOnDate";
    public static final String FUNCTIONALITY_ID = "functionalityId";
    public static final String TARGET_USER_ID = "targetUserId";
    public static final String DROP_BOWL_ID = "dropbowlId";
    public static final String TARGET_PLATFORM = "targetPlatform";

    /**
     * Columns of the countries table; COLUMN_COUNTRY_PHONE_CODE is declared INTEGER there while
     * code and name are TEXT.
     */
    public static final String COLUMN_COUNTRY_CODE = "country_code";
    public static final String COLUMN_COUNTRY_PHONE_CODE = "country_phoneCode";
    public static final String COLUMN_COUNTRY_NAME = "country_name";
    /**
     * Columns of CardShareRequest; CARD_SHARE_NUMBER holds the same string as PhoneNumber, so both
     * constants name a column called phoneNumber.
     */
    public static final String CARD_SHARE_REQUEST_ID = "requestId";
    public static final String CARD_SHARE_MESSAGE = "message";
    public static final String CARD_SHARE_NUMBER = "phoneNumber";
    public static final String CARD_SHARE_CODE = "phoneCode";
    public static final String CARD_SHARE_LINK = "shareLink";
    public static final String CARD_SHARE_STATUS = "requestStatus";


    /**
     * UserInfo has no PRIMARY KEY or UNIQUE constraint, so SQLite accepts several rows with the
     * same rippleId; keeping one row per user is up to the code that inserts them.
     */
    public static final String Create_UserTable = "CREATE TABLE IF NOT EXISTS " + TABLE_RP_USER_INFO + "("
            + RippleID + " INTEGER,"
            + ObjectID + " TEXT,"
            + Company + " TEXT,"
            + FirstName + " TEXT,"
            + IsSelected + " INTEGER,"
            + Job + " TEXT,"
            + LastName + " TEXT,"
            + LastUpdated + " TEXT,"
            + Picture + " TEXT,"
            + Thumbnail + " TEXT,"
            + PortfolioLink + " TEXT,"
            + Website + " TEXT,"
            + Skills + " TEXT,"
            + Status + " TEXT,"
            + UserName + " TEXT"
            + ")";

    /**
     * ContactInfo holds every UserInfo column plus the local link, acceptance, version, sync,
     * searchable-data and contact-flag columns. Like UserInfo it has no key. SQLite has no boolean
     * type, so the integer flag columns store whatever integers are written.
     */
    public static final String Create_ContactTable = "CREATE TABLE IF NOT EXISTS " + TABLE_RP_CONTACT_INFO + "("
            + RippleID + " INTEGER,"
            + ObjectID + " TEXT,"
            + Company + " TEXT,"
            + FirstName + " TEXT,"
            + IsSelected + " INTEGER,"
            + Job + " TEXT,"
            + LastName + " TEXT,"
            + LastUpdated + " TEXT,"
            + Picture + " TEXT,"
            + PictureLinkLocal + " TEXT,"
            + Thumbnail + " TEXT,"
            + ThumbnailLinkLocal + " TEXT,"
            + PortfolioLink + " TEXT,"
            + Website + " TEXT,"
            + Skills + " TEXT,"
            + Status + " TEXT,"
            + UserName + " TEXT,"
            + IsAccepted + " INTEGER,"
            + ContactVersion + " TEXT,"
            + IsSynced + " INTEGER,"
            + SearchableData + " TEXT,"
            + IsRippleContact + " INTEGER"
            + ")";

    /**
     * Each ALTER adds one column with the same type its CREATE statement gives it; SQLite rejects
     * ADD COLUMN for a name the table already has, so these apply only to a table that lacks that
     * column.
     */
    public static final String Alter_Table_TABLE_RP_CONTACT_INFO_ADD_SearchableData
            = "ALTER TABLE " + TABLE_RP_CONTACT_INFO + " "
            + "ADD COLUMN " + SearchableData + " TEXT";

    public static final String Alter_Table_TABLE_RP_CONTACT_INFO_ADD_IsRippleContract
            = "ALTER TABLE " + TABLE_RP_CONTACT_INFO + " "
            + "ADD COLUMN " + IsRippleContact + " INTEGER";

    public static final String Alter_Table_TABLE_RP_CONTACT_INFO_ADD_PictureLinkLocal
            = "ALTER TABLE " + TABLE_RP_CONTACT_INFO + " "
            + "ADD COLUMN " + PictureLinkLocal + " TEXT";

    public static final String Alter_Table_TABLE_RP_CONTACT_INFO_ADD_ThumbnailLinkLocal
            = "ALTER TABLE " + TABLE_RP_CONTACT_INFO + " "
            + "ADD COLUMN " + ThumbnailLinkLocal + " TEXT";

    public static final String Alter_Table_TABLE_RP_CONTACT_INFO_ADD_Website
            = "ALTER TABLE " + TABLE_RP_CONTACT_INFO + " "
            + "ADD COLUMN " + Website + " TEXT";

    /**
     * Adds the same Website column to UserInfo that the previous statement adds to ContactInfo.
     */
    public static final String Alter_Table_TABLE_RP_USER_INFO_ADD_Website
            = "ALTER TABLE " + TABLE_RP_USER_INFO + " "
            + "ADD COLUMN " + Website + " TEXT";

    /**
     * The phone code column is INTEGER, so a value read back from it is a number rather than text.
     */
    public static final String Create_CountriesTable = "CREATE TABLE IF NOT EXISTS " + TABLE_COUNTRY + "("
            + COLUMN_COUNTRY_CODE + " TEXT,"
            + COLUMN_COUNTRY_PHONE_CODE + " INTEGER,"
            + COLUMN_COUNTRY_NAME + " TEXT"
            + ")";
    /**
     * Skill, PhoneNumber and Email rows point to their owner through rippleId; with no FOREIGN KEY
     * clause SQLite neither checks that the owner exists nor removes these rows when the owner is
     * deleted.
     */
    public static final String Create_Table_SKILL = "CREATE TABLE IF NOT EXISTS " + TABLE_RP_SKILL + "("
            + SKILL_ID + " INTEGER,"
            + DISPLAY_TEXT + " TEXT,"
            + VISIBILITY_TYPE + " INTEGER,"
            + RippleID + " INTEGER"
            + ")";
    public static final String Create_Table_PHONE_NUMBER = "CREATE TABLE IF NOT EXISTS " + TABLE_RP_PHONE_NUMBER + "("
            + PID + " INTEGER,"
            + HasRipple + " INTEGER,"
            + Label + " TEXT,"
            + PhoneNumber + " TEXT,"
            + RippleID + " INTEGER,"
            + UNIQUE_PHONEID + " INTEGER"
            + ")";
    public static final String Create_Table_EMAIL = "CREATE TABLE IF NOT EXISTS " + TABLE_RP_EMAIL + "("
            + EID + " INTEGER,"
            + EmailID + " TEXT,"
            + Label + " TEXT,"
            + RippleID + " INTEGER"
            + ")";

    /**
     * LocalContacts keeps one phone number and one email per row, each alongside an objectID
     * stored as text.
     */
    public static final String Create_Table_LOCAL_CONTACTS = "CREATE TABLE IF NOT EXISTS " + TABLE_RP_LOCAL_CONTACTS + "("
            + FirstName + " TEXT,"
            + LastName + " TEXT,"
            + PhoneNumber + " TEXT,"
            + EmailID + " TEXT,"
            + ObjectID + " TEXT"
            + ")";
    public static final String Create_Table_NUMBER_OBJECTID = "CREATE TABLE IF NOT EXISTS " + TABLE_NUMBER_OBJECTID + "("
            + ID + " INTEGER AUTO INCREMENT,"
            + PhoneNumber + " TEXT,"
            + ObjectID + " TEXT"
            + ")";
    public static final String Create_Table_STATISTICS = "CREATE TABLE IF NOT EXISTS " + TABLE_RP_STATISTICS + "("
            + FUNCTIONALITY_ID + " INTEGER,"
            + RIPPLE_ON_DATE + " TEXT,"
            + TARGET_USER_ID + " TEXT,"
            + DROP_BOWL_ID + " TEXT,"
            + TARGET_PLATFORM + " TEXT"
            + ")";
    /**
     * StatsOffline and DropBowlOffline store their payloads as JSON text; StatsOffline also has an
     * integer type column.
     */
    public static final String Create_Table_STATISTICS_OFFLINE = "CREATE TABLE IF NOT EXISTS " + TABLE_STATS_OFFLINE + "("
            + ID + " INTEGER AUTO INCREMENT,"
            + STATS_TYPE + " INTEGER,"
            + STATS_JSON + " TEXT"
            + ")";
    public static final String Create_Table_DROP_BOWLS_OFFLINE = "CREATE TABLE IF NOT EXISTS " + TABLE_DROP_BOWL_OFFLINE + "("
            + ID + " INTEGER AUTO INCREMENT,"
            + DROP_BOWLS_JSON + " TEXT"
            + ")";
    /**
     * INTEGER PRIMARY KEY AUTOINCREMENT makes SQLite assign tutorialId when an insert omits it and
     * never reuse the id of a deleted row.
     */
    public static final String Create_Table_RP_TUTORIAL = "CREATE TABLE IF NOT EXISTS " + TABLE_RP_TUTORIAL + "("
            + TUTORIAL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + Order + " INTEGER,"
            + Constant + " TEXT,"
            + Heading + " TEXT,"
            + Padding + " INTEGER,"
            + SubHeading + " TEXT,"
            + ViewId + " INTEGER,"
            + IsShown + " INTEGER,"
            + OnScreen + " TEXT"
            + ")";
    /**
     * activityId is assigned by SQLite the same way as tutorialId.
     */
    public static final String Create_Table_TABLE_RP_CONTACT_ACTIVITY = "CREATE TABLE IF NOT EXISTS " + TABLE_RP_CONTACT_ACTIVITY + "("
            + ACTIVITY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + ACTIVITY_RIPPLE_USER_ID + " INTEGER,"
            + ACTIVITY_TYPE + " INTEGER,"
            + ACTIVITY_TEXT + " TEXT,"
            + ACTIVITY_LOCATION_LATITUDE + " STRING,"
            + ACTIVITY_LOCATION_LONGITUDE + " STRING,"
            + ACTIVITY_LOCATION_ADDRESS + " STRING,"
            + ACTIVITY_TIMESTAMP + " STRING,"
            + ACTIVITY_IS_ACTIVE + " INTEGER"
            + ")";
    /**
     * requestId is likewise assigned by SQLite when an insert leaves it out.
     */
    public static final String Create_Table_CARD_SHARE_REQUEST = "CREATE TABLE IF NOT EXISTS " +TABLE_RP_CARD_SHARE_REQUEST+"("
            +CARD_SHARE_REQUEST_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"
            +CARD_SHARE_MESSAGE+" TEXT,"
            +CARD_SHARE_NUMBER+" TEXT,"
            +CARD_SHARE_CODE+" TEXT,"
            +CARD_SHARE_LINK+" INTEGER,"
            +CARD_SHARE_STATUS+" TEXT)";


}
