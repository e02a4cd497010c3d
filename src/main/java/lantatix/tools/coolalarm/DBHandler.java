/*
 * Persists AlarmItem objects as rows of one SQLite table and rebuilds them on read. Each write
 * flattens an item into one column per field: Calendar parts become separate integers, booleans
 * become 1 or 0, and null strings become empty strings. Each read reverses this, reading columns
 * by fixed position. The recompute methods load an alarm by id, move its date forward to the next
 * selected weekday, and write it back through updateAlarm. The soonest-alarm queries pick
 * activated rows with the smallest stored alarm time, and each method closes the database again
 * before returning.
 */
package lantatix.tools.coolalarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import lantatix.tools.coolalarm.util.MyUtility;

/**
 * SQLite database handler class
 */
@SuppressWarnings("deprecation")
public class DBHandler extends SQLiteOpenHelper {

    //database version
    private static final int DATABASE_VERSION = 3;

    //database name
    private static final String DATABASE_NAME = "SUNRIXCOOLALARM";

    //list of tables
    private static final String TABLE_ALARMS = "alarms";

    //table keys
    private final String
            KEY_ID = "_id",
            KEY_TITLE = "_title",
            KEY_NOTES = "_notes",
            KEY_YEAR = "_year",
            KEY_MONTH = "_month",
            KEY_DAY = "_day",
            KEY_HOUR = "_hour",
            KEY_MINUTE = "_minute",
            KEY_SECOND = "_second",
            KEY_ORIGINALYEAR = "_originalYear",
            KEY_ORIGINALMONTH = "_originalMonth",
            KEY_ORIGINALDAY = "_originalDay",
            KEY_ORIGINALHOUR = "_originalHour",
            KEY_ORIGINALMINUTE = "_originalMinute",
            KEY_ORIGINALSECOND = "_originalSecond",
            KEY_SNOOZETIME = "_snoozeTime",
            KEY_ALARMTIME = "_alarmTime",
            KEY_ACTIVATED = "_activated",
            KEY_REPEATED = "_repeated",
            KEY_VIBRATE = "_vibrate",
            KEY_SOUND = "_sound",
            KEY_QUICKALARM = "_quickalarm",
            KEY_ALARMDAY1 = "_alarmDay1",
            KEY_ALARMDAY2 = "_alarmDay2",
            KEY_ALARMDAY3 = "_alarmDay3",
            KEY_ALARMDAY4 = "_alarmDay4",
            KEY_ALARMDAY5 = "_alarmDay5",
            KEY_ALARMDAY6 = "_alarmDay6",
            KEY_ALARMDAY7 = "_alarmDay7",
            KEY_MUSICPATH = "_musicPath",
            KEY_MUSICLASTTYPE = "_MUSICLASTTYPE",
            KEY_MUSICLASTPOSITION = "_musicLastPosition",
            KEY_PICPATH = "_picPath",
            KEY_PICROTATION = "_picRotation",
            KEY_VOLUME = "_volume",
            KEY_CREATIONTIME = "_creationTime",
            KEY_LASTMODIFIED = "_lastModified",
            KEY_BACKGROUNDCOLOR = "_backgroundColor",
            KEY_REQHANDLING = "_reqHandling";

    //column index
    private final int
            ID = 0,
            TITLE = 1,
            NOTES = 2,
            YEAR = 3,
            MONTH = 4,
            DAY = 5,
            HOUR = 6,
            MINUTE = 7,
            SECOND = 8,
            ORIGINALYEAR = 9,
            ORIGINALMONTH = 10,
            ORIGINALDAY = 11,
            ORIGINALHOUR = 12,
            ORIGINALMINUTE = 13,
            ORIGINALSECOND = 14,
            SNOOZETIME = 15,
            ALARMTIME = 16,
            ACTIVATED = 17,
            REPEATED = 18,
            VIBRATE = 19,
            SOUND = 20,
            QUICKALARM = 21,
            ALARMDAY1 = 22,
            ALARMDAY2 = 23,
            ALARMDAY3 = 24,
            ALARMDAY4 = 25,
            ALARMDAY5 = 26,
            ALARMDAY6 = 27,
            ALARMDAY7 = 28,
            MUSICPATH = 29,
            MUSICLASTTYPE = 30,
            MUSICLASTPOSITION = 31,
            PICPATH = 32,
            PICROTATION = 33,
            VOLUME = 34,
            CREATIONTIME = 35,
            LASTMODIFIED = 36,
            BACKGROUNDCOLOR = 37,
            REQHANDLING = 38;

    private Context context;

    /**
     * Basic DBHandler constructor
     */
    public DBHandler(Context context) {
        // SQLiteOpenHelper opens the file lazily: the first getReadableDatabase or
        // getWritableDatabase call runs onCreate for a new file, or onUpgrade when the stored
        // version is below DATABASE_VERSION. onUpgrade drops and recreates the table, so raising
        // the version discards every stored alarm. Passing null for the CursorFactory gives
        // default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Creating Tables
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        //sql query for create alarms table
        String CREATE_EVENTS_TABLE = "CREATE TABLE " + TABLE_ALARMS + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_TITLE + " TEXT NOT NULL,"
                + KEY_NOTES + " TEXT NOT NULL,"
                + KEY_YEAR + " INTEGER NOT NULL,"
                + KEY_MONTH + " INTEGER NOT NULL,"
                + KEY_DAY + " INTEGER NOT NULL,"
                + KEY_HOUR + " INTEGER NOT NULL,"
                + KEY_MINUTE + " INTEGER NOT NULL,"
                + KEY_SECOND + " INTEGER NOT NULL,"
                + KEY_ORIGINALYEAR + " INTEGER NOT NULL,"
                + KEY_ORIGINALMONTH + " INTEGER NOT NULL,"
                + KEY_ORIGINALDAY + " INTEGER NOT NULL,"
                + KEY_ORIGINALHOUR + " INTEGER NOT NULL,"
                + KEY_ORIGINALMINUTE + " INTEGER NOT NULL,"
                + KEY_ORIGINALSECOND + " INTEGER NOT NULL,"
                + KEY_SNOOZETIME + " INEGER NOT NULL,"
                + KEY_ALARMTIME + " INTEGER NOT NULL,"
                + KEY_ACTIVATED + " INTEGER NOT NULL,"
                + KEY_REPEATED + " INTEGER NOT NULL,"
                + KEY_VIBRATE + " INTEGER NOT NULL,"
                + KEY_SOUND + " INTEGER NOT NULL,"
                + KEY_QUICKALARM + " INTEGER NOT NULL,"
                + KEY_ALARMDAY1 + " INTEGER NOT NULL,"
                + KEY_ALARMDAY2 + " INTEGER NOT NULL,"
                + KEY_ALARMDAY3 + " INTEGER NOT NULL,"
                + KEY_ALARMDAY4 + " INTEGER NOT NULL,"
                + KEY_ALARMDAY5 + " INTEGER NOT NULL,"
                + KEY_ALARMDAY6 + " INTEGER NOT NULL,"
                + KEY_ALARMDAY7 + " INTEGER NOT NULL,"
                + KEY_MUSICPATH + " TEXT NOT NULL,"
                + KEY_MUSICLASTTYPE + " INTEGER NOT NULL,"
                + KEY_MUSICLASTPOSITION + " INTEGER NOT NULL,"
                + KEY_PICPATH + " TEXT NOT NULL,"
                + KEY_PICROTATION + " INTEGER NOT NULL,"
                + KEY_VOLUME + " INTEGER NOT NULL,"
                + KEY_CREATIONTIME + " INTEGER NOT NULL,"
                + KEY_LASTMODIFIED + " INTEGER NOT NULL,"
                + KEY_BACKGROUNDCOLOR + " INTEGER NOT NULL,"
                + KEY_REQHANDLING + " INTEGER NOT NULL"
                + ");";

        //create table query execute
        db.execSQL(CREATE_EVENTS_TABLE);
    }

    /**
     * Upgrading Database
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int old_version, int new_version) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALARMS);

        // Create tables again
        onCreate(db);
    }

    //############################################ CRUD ############################################

    /**
     * Adding an alarm
     */
    public int addAlarm(AlarmItem alarm) {
        int id;

        SQLiteDatabase db = this.getWritableDatabase();

        // The values must cover every NOT NULL column except _id, which AUTOINCREMENT fills;
        // leaving one out makes the insert fail.
        ContentValues values = new ContentValues();
        values.put(KEY_TITLE, alarm.getTitle());
        // Notes, music path and picture path are NOT NULL columns, so null is stored as "" and
        // getAlarm turns "" back into null. An item whose notes are an empty string therefore
        // reads back with null notes.
        values.put(KEY_NOTES, alarm.getNotes() == null ? "" : alarm.getNotes());
        // Only fields down to seconds are stored, so milliseconds are dropped. MONTH keeps
        // Calendar's zero-based form (January is 0), and DATE is the day of the month, so getAlarm
        // can pass both straight back to Calendar.set.
        values.put(KEY_YEAR, alarm.getDate().get(Calendar.YEAR));
        values.put(KEY_MONTH, alarm.getDate().get(Calendar.MONTH));
        values.put(KEY_DAY, alarm.getDate().get(Calendar.DATE));
        values.put(KEY_HOUR, alarm.getDate().get(Calendar.HOUR_OF_DAY));
        values.put(KEY_MINUTE, alarm.getDate().get(Calendar.MINUTE));
        values.put(KEY_SECOND, alarm.getDate().get(Calendar.SECOND));
        values.put(KEY_ORIGINALYEAR, alarm.getOriginalDate().get(Calendar.YEAR));
        values.put(KEY_ORIGINALMONTH, alarm.getOriginalDate().get(Calendar.MONTH));
        values.put(KEY_ORIGINALDAY, alarm.getOriginalDate().get(Calendar.DATE));
        values.put(KEY_ORIGINALHOUR, alarm.getOriginalDate().get(Calendar.HOUR_OF_DAY));
        values.put(KEY_ORIGINALMINUTE, alarm.getOriginalDate().get(Calendar.MINUTE));
        values.put(KEY_ORIGINALSECOND, alarm.getOriginalDate().get(Calendar.SECOND));
        values.put(KEY_SNOOZETIME, alarm.getSnoozeTime());
        // getSoonestAlarm and getSoonestAlarms rank activated rows by this column, so it has to be
        // kept in step with the date.
        values.put(KEY_ALARMTIME, alarm.getAlarmTime());
        // Booleans are written as 1 or 0; the readers treat any nonzero value as true.
        values.put(KEY_ACTIVATED, alarm.isActivated() ? 1 : 0);
        values.put(KEY_REPEATED, alarm.isRepeated() ? 1 : 0);
        values.put(KEY_VIBRATE, alarm.isVibrate() ? 1 : 0);
        values.put(KEY_SOUND, alarm.isSound() ? 1 : 0);
        values.put(KEY_QUICKALARM, alarm.isQuickAlarm() ? 1 : 0);
        // getAlarmDay must have at least seven entries. Index 0 to 6 map in order to _alarmDay1 to
        // _alarmDay7, the same order the recompute methods scan.
        values.put(KEY_ALARMDAY1, alarm.getAlarmDay()[0] ? 1 : 0);
        values.put(KEY_ALARMDAY2, alarm.getAlarmDay()[1] ? 1 : 0);
        values.put(KEY_ALARMDAY3, alarm.getAlarmDay()[2] ? 1 : 0);
        values.put(KEY_ALARMDAY4, alarm.getAlarmDay()[3] ? 1 : 0);
        values.put(KEY_ALARMDAY5, alarm.getAlarmDay()[4] ? 1 : 0);
        values.put(KEY_ALARMDAY6, alarm.getAlarmDay()[5] ? 1 : 0);
        values.put(KEY_ALARMDAY7, alarm.getAlarmDay()[6] ? 1 : 0);
        values.put(KEY_MUSICPATH, alarm.getMusicPath() == null ? "" : alarm.getMusicPath());
        values.put(KEY_MUSICLASTTYPE, alarm.getMusicLastType());
        values.put(KEY_MUSICLASTPOSITION, alarm.getMusicLastPosition());
        values.put(KEY_PICPATH, alarm.getPicPath() == null ? "" : alarm.getPicPath());
        values.put(KEY_PICROTATION, alarm.getPicRotation());
        values.put(KEY_VOLUME, alarm.getVolume());
        values.put(KEY_CREATIONTIME, alarm.getCreationTime());
        values.put(KEY_LASTMODIFIED, alarm.getLastModified());
        values.put(KEY_BACKGROUNDCOLOR, alarm.getBackgroundColor());
        values.put(KEY_REQHANDLING, alarm.isReqHandling() ? 1 : 0);

        // SQLiteDatabase.insert returns the new row id as a long, or -1 when the insert fails. The
        // cast keeps -1 unchanged and is exact while ids fit in an int.
        id = (int) db.insert(TABLE_ALARMS, null, values);
        // Closing here means every later call reopens the database through the helper.
        db.close();

        return id;
    }

    /**
     * Getting alarm by id
     */
    public AlarmItem getAlarm(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        // SELECT * returns columns in CREATE TABLE order, which is why the fixed indexes ID
        // through REQHANDLING line up. Adding or reordering a column means changing the schema,
        // the key list and the index list together. The int id is concatenated as a plain number.
        String selectQuery = "SELECT  * FROM " + TABLE_ALARMS + " WHERE " + KEY_ID + "=" + id;

        Cursor cursor = db.rawQuery(selectQuery, null);

        AlarmItem objectToReturn = null;

        // With no matching row the method returns null. forceRecomputeAlarm and recomputeAlarm
        // call methods on the result, so they need an id that exists.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            String notes;
            // An empty stored string becomes null again, undoing the mapping in addAlarm and
            // updateAlarm.
            if (cursor.getString(NOTES).equals(""))
                notes = null;
            else
                notes = cursor.getString(NOTES);

            boolean activated, repeated, vibrate, sound, quickalarm,
                    alarmday1, alarmday2, alarmday3, alarmday4, alarmday5, alarmday6, alarmday7;
            // Each flag column is 0 for false; any other value reads as true.
            if (cursor.getInt(ACTIVATED) == 0)
                activated = false;
            else
                activated = true;
            if (cursor.getInt(REPEATED) == 0)
                repeated = false;
            else
                repeated = true;
            if (cursor.getInt(VIBRATE) == 0)
                vibrate = false;
            else
                vibrate = true;
            if (cursor.getInt(SOUND) == 0)
                sound = false;
            else
                sound = true;
            if (cursor.getInt(QUICKALARM) == 0)
                quickalarm = false;
            else
                quickalarm = true;
            if (cursor.getInt(ALARMDAY1) == 0)
                alarmday1 = false;
            else
                alarmday1 = true;
            if (cursor.getInt(ALARMDAY2) == 0)
                alarmday2 = false;
            else
                alarmday2 = true;
            if (cursor.getInt(ALARMDAY3) == 0)
                alarmday3 = false;
            else
                alarmday3 = true;
            if (cursor.getInt(ALARMDAY4) == 0)
                alarmday4 = false;
            else
                alarmday4 = true;
            if (cursor.getInt(ALARMDAY5) == 0)
                alarmday5 = false;
            else
                alarmday5 = true;
            if (cursor.getInt(ALARMDAY6) == 0)
                alarmday6 = false;
            else
                alarmday6 = true;
            if (cursor.getInt(ALARMDAY7) == 0)
                alarmday7 = false;
            else
                alarmday7 = true;

            String musicpath, picpath;
            if (cursor.getString(MUSICPATH).equals(""))
                musicpath = null;
            else
                musicpath = cursor.getString(MUSICPATH);

            // These integers are copied as stored, with no range checks.
            int musicLastType = cursor.getInt(MUSICLASTTYPE),
                    musicLastPosition = cursor.getInt(MUSICLASTPOSITION),
                    picRotation, volume = cursor.getInt(VOLUME), backgroundColor;

            if (cursor.getString(PICPATH).equals(""))
                picpath = null;
            else
                picpath = cursor.getString(PICPATH);
            picRotation = cursor.getInt(PICROTATION);
            long lastModified = cursor.getLong(LASTMODIFIED);
            backgroundColor = cursor.getInt(BACKGROUNDCOLOR);

            // Calendar.getInstance starts from the current instant in the default zone. The
            // six-field set overwrites year through second but not milliseconds, so the next line
            // zeroes them. Without that, two loads of the same row would carry different
            // milliseconds and not compare equal.
            Calendar date = Calendar.getInstance();
            date.set(
                    cursor.getInt(YEAR),
                    cursor.getInt(MONTH),
                    cursor.getInt(DAY),
                    cursor.getInt(HOUR),
                    cursor.getInt(MINUTE),
                    cursor.getInt(SECOND));
            date.set(Calendar.MILLISECOND, 0);

            Calendar originalDate = Calendar.getInstance();
            // Zeroing milliseconds before the six-field set gives the same result as after,
            // because that set leaves MILLISECOND untouched.
            originalDate.set(Calendar.MILLISECOND, 0);
            originalDate.set(
                    cursor.getInt(ORIGINALYEAR),
                    cursor.getInt(ORIGINALMONTH),
                    cursor.getInt(ORIGINALDAY),
                    cursor.getInt(ORIGINALHOUR),
                    cursor.getInt(ORIGINALMINUTE),
                    cursor.getInt(ORIGINALSECOND));

            // Rebuilt in column order so index 0 holds _alarmDay1, matching how addAlarm and
            // updateAlarm flatten the array.
            boolean[] alarmday = new boolean[7];
            alarmday[0] = alarmday1;
            alarmday[1] = alarmday2;
            alarmday[2] = alarmday3;
            alarmday[3] = alarmday4;
            alarmday[4] = alarmday5;
            alarmday[5] = alarmday6;
            alarmday[6] = alarmday7;

            boolean reqHandling = cursor.getInt(REQHANDLING) != 0;

            // Arguments follow the AlarmItem constructor's positional order. Snooze time and
            // last-modified are read as longs and the other numbers as ints, so a swap between
            // same-typed neighbours would still compile.
            objectToReturn = new AlarmItem(
                    cursor.getInt(ID),
                    cursor.getString(TITLE),
                    notes,
                    date,
                    originalDate,
                    cursor.getLong(SNOOZETIME),
                    activated,
                    repeated,
                    vibrate,
                    sound,
                    quickalarm,
                    alarmday,
                    musicpath,
                    musicLastType,
                    musicLastPosition,
                    picpath,
                    picRotation,
                    volume,
                    lastModified,
                    backgroundColor,
                    reqHandling
            );

            // Both the database and the cursor are closed in each branch, so the returned object
            // holds no reference to either.
            db.close();
            cursor.close();

        } else {
            db.close();
            cursor.close();
        }

        return objectToReturn;
    }

    /**
     * Getting all alarms, sorted by date
     */
    public ArrayList<AlarmItem> getAllAlarms() {
        ArrayList<AlarmItem> alarmList = new ArrayList<>();

        String selectQuery = "SELECT  * FROM " + TABLE_ALARMS;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // moveToFirst returns false for an empty table, so an empty list is returned rather than
        // null, unlike getSoonestAlarms.
        if (cursor.moveToFirst()) {
            do {
                // Each row is converted exactly as in getAlarm; a change to one conversion must be
                // made in both places.
                String notes;
                if (cursor.getString(NOTES).equals(""))
                    notes = null;
                else
                    notes = cursor.getString(NOTES);

                boolean activated, repeated, vibrate, sound, quickalarm,
                        alarmday1, alarmday2, alarmday3, alarmday4, alarmday5, alarmday6, alarmday7;
                if (cursor.getInt(ACTIVATED) == 0)
                    activated = false;
                else
                    activated = true;
                if (cursor.getInt(REPEATED) == 0)
                    repeated = false;
                else
                    repeated = true;
                if (cursor.getInt(VIBRATE) == 0)
                    vibrate = false;
                else
                    vibrate = true;
                if (cursor.getInt(SOUND) == 0)
                    sound = false;
                else
                    sound = true;
                if (cursor.getInt(QUICKALARM) == 0)
                    quickalarm = false;
                else
                    quickalarm = true;
                if (cursor.getInt(ALARMDAY1) == 0)
                    alarmday1 = false;
                else
                    alarmday1 = true;
                if (cursor.getInt(ALARMDAY2) == 0)
                    alarmday2 = false;
                else
                    alarmday2 = true;
                if (cursor.getInt(ALARMDAY3) == 0)
                    alarmday3 = false;
                else
                    alarmday3 = true;
                if (cursor.getInt(ALARMDAY4) == 0)
                    alarmday4 = false;
                else
                    alarmday4 = true;
                if (cursor.getInt(ALARMDAY5) == 0)
                    alarmday5 = false;
                else
                    alarmday5 = true;
                if (cursor.getInt(ALARMDAY6) == 0)
                    alarmday6 = false;
                else
                    alarmday6 = true;
                if (cursor.getInt(ALARMDAY7) == 0)
                    alarmday7 = false;
                else
                    alarmday7 = true;

                String musicpath, picpath;
                if (cursor.getString(MUSICPATH).equals(""))
                    musicpath = null;
                else
                    musicpath = cursor.getString(MUSICPATH);

                int musicLastType = cursor.getInt(MUSICLASTTYPE),
                        musicLastPosition = cursor.getInt(MUSICLASTPOSITION),
                        picRotation, volume = cursor.getInt(VOLUME), backgroundColor;

                if (cursor.getString(PICPATH).equals(""))
                    picpath = null;
                else
                    picpath = cursor.getString(PICPATH);
                picRotation = cursor.getInt(PICROTATION);
                long lastModified = cursor.getLong(LASTMODIFIED);
                backgroundColor = cursor.getInt(BACKGROUNDCOLOR);

                // The six-field set keeps whatever milliseconds getInstance had, hence the reset
                // on the next line.
                Calendar date = Calendar.getInstance();
                date.set(
                        cursor.getInt(YEAR),
                        cursor.getInt(MONTH),
                        cursor.getInt(DAY),
                        cursor.getInt(HOUR),
                        cursor.getInt(MINUTE),
                        cursor.getInt(SECOND));
                date.set(Calendar.MILLISECOND, 0);

                Calendar originalDate = Calendar.getInstance();
                originalDate.set(
                        cursor.getInt(ORIGINALYEAR),
                        cursor.getInt(ORIGINALMONTH),
                        cursor.getInt(ORIGINALDAY),
                        cursor.getInt(ORIGINALHOUR),
                        cursor.getInt(ORIGINALMINUTE),
                        cursor.getInt(ORIGINALSECOND));
                // Here milliseconds are cleared after the field set; the order makes no
                // difference.
                originalDate.set(Calendar.MILLISECOND, 0);

                boolean[] alarmday = new boolean[7];
                alarmday[0] = alarmday1;
                alarmday[1] = alarmday2;
                alarmday[2] = alarmday3;
                alarmday[3] = alarmday4;
                alarmday[4] = alarmday5;
                alarmday[5] = alarmday6;
                alarmday[6] = alarmday7;

                boolean reqHandling = cursor.getInt(REQHANDLING) != 0;

                AlarmItem objectToReturn = new AlarmItem(
                        cursor.getInt(ID),
                        cursor.getString(TITLE),
                        notes,
                        date,
                        originalDate,
                        cursor.getLong(SNOOZETIME),
                        activated,
                        repeated,
                        vibrate,
                        sound,
                        quickalarm,
                        alarmday,
                        musicpath,
                        musicLastType,
                        musicLastPosition,
                        picpath,
                        picRotation,
                        volume,
                        lastModified,
                        backgroundColor,
                        reqHandling
                );
                // The list holds one new AlarmItem per row, in cursor order until the sort below.
                alarmList.add(objectToReturn);
            } while (cursor.moveToNext());
        }

        db.close();
        cursor.close();

        // Calendar.compareTo compares instants in milliseconds, so the earliest date comes first.
        // For example, an alarm on day 3 at 07:00 sorts before one on day 3 at 07:05.
        // Collections.sort is stable, so equal dates keep their cursor order.
        Comparator<AlarmItem> comp = new Comparator<AlarmItem>() {
            @Override
            public int compare(AlarmItem result1, AlarmItem result2) {
                return result1.getDate().compareTo(result2.getDate());
            }
        };
        Collections.sort(alarmList, comp);

        return alarmList;
    }

    /**
     * Updating alarm
     */
    public int updateAlarm(AlarmItem alarm) {
        int rowsAffected;

        SQLiteDatabase db = this.getWritableDatabase();

        // Every column except _id is rewritten with the same conversions as addAlarm, so any
        // change to one method's mapping must be copied to the other.
        ContentValues values = new ContentValues();
        values.put(KEY_TITLE, alarm.getTitle());
        values.put(KEY_NOTES, alarm.getNotes() == null ? "" : alarm.getNotes());
        values.put(KEY_YEAR, alarm.getDate().get(Calendar.YEAR));
        values.put(KEY_MONTH, alarm.getDate().get(Calendar.MONTH));
        values.put(KEY_DAY, alarm.getDate().get(Calendar.DATE));
        values.put(KEY_HOUR, alarm.getDate().get(Calendar.HOUR_OF_DAY));
        values.put(KEY_MINUTE, alarm.getDate().get(Calendar.MINUTE));
        values.put(KEY_SECOND, alarm.getDate().get(Calendar.SECOND));
        values.put(KEY_ORIGINALYEAR, alarm.getOriginalDate().get(Calendar.YEAR));
        values.put(KEY_ORIGINALMONTH, alarm.getOriginalDate().get(Calendar.MONTH));
        values.put(KEY_ORIGINALDAY, alarm.getOriginalDate().get(Calendar.DATE));
        values.put(KEY_ORIGINALHOUR, alarm.getOriginalDate().get(Calendar.HOUR_OF_DAY));
        values.put(KEY_ORIGINALMINUTE, alarm.getOriginalDate().get(Calendar.MINUTE));
        values.put(KEY_ORIGINALSECOND, alarm.getOriginalDate().get(Calendar.SECOND));
        values.put(KEY_SNOOZETIME, alarm.getSnoozeTime());
        values.put(KEY_ALARMTIME, alarm.getAlarmTime());
        values.put(KEY_ACTIVATED, alarm.isActivated() ? 1 : 0);
        values.put(KEY_REPEATED, alarm.isRepeated() ? 1 : 0);
        values.put(KEY_VIBRATE, alarm.isVibrate() ? 1 : 0);
        values.put(KEY_SOUND, alarm.isSound() ? 1 : 0);
        values.put(KEY_QUICKALARM, alarm.isQuickAlarm() ? 1 : 0);
        values.put(KEY_ALARMDAY1, alarm.getAlarmDay()[0] ? 1 : 0);
        values.put(KEY_ALARMDAY2, alarm.getAlarmDay()[1] ? 1 : 0);
        values.put(KEY_ALARMDAY3, alarm.getAlarmDay()[2] ? 1 : 0);
        values.put(KEY_ALARMDAY4, alarm.getAlarmDay()[3] ? 1 : 0);
        values.put(KEY_ALARMDAY5, alarm.getAlarmDay()[4] ? 1 : 0);
        values.put(KEY_ALARMDAY6, alarm.getAlarmDay()[5] ? 1 : 0);
        values.put(KEY_ALARMDAY7, alarm.getAlarmDay()[6] ? 1 : 0);
        values.put(KEY_MUSICPATH, alarm.getMusicPath() == null ? "" : alarm.getMusicPath());
        values.put(KEY_MUSICLASTTYPE, alarm.getMusicLastType());
        values.put(KEY_MUSICLASTPOSITION, alarm.getMusicLastPosition());
        values.put(KEY_PICPATH, alarm.getPicPath() == null ? "" : alarm.getPicPath());
        values.put(KEY_PICROTATION, alarm.getPicRotation());
        values.put(KEY_VOLUME, alarm.getVolume());
        values.put(KEY_CREATIONTIME, alarm.getCreationTime());
        values.put(KEY_LASTMODIFIED, alarm.getLastModified());
        values.put(KEY_BACKGROUNDCOLOR, alarm.getBackgroundColor());
        values.put(KEY_REQHANDLING, alarm.isReqHandling() ? 1 : 0);

        // updating row
        rowsAffected = db.update(TABLE_ALARMS, values, KEY_ID + " = ?",
                new String[]{String.valueOf(alarm.getId())});

        db.close();

        // Because _id is the primary key, this is 1 when the row exists and 0 when no row has the
        // id.
        return rowsAffected;
    }

    /**
     * Getting alarm count
     */
    public int getCount() {
        // Counts by fetching every row and reading the cursor's size, so the cost grows with the
        // table.
        String countQuery = "SELECT  * FROM " + TABLE_ALARMS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();

        db.close();
        cursor.close();

        return count;
    }

    /**
     * Deleting an alarm
     */
    public void deleteAlarm(AlarmItem alarm) {
        // Logs at error level on each delete, whether or not a row matches.
        Log.e("LANTATIX", "Alarm deleting");
        SQLiteDatabase db = this.getWritableDatabase();
        // An id with no row is not an error; delete just removes zero rows.
        db.delete(TABLE_ALARMS, KEY_ID + " = ?",
                new String[]{String.valueOf(alarm.getId())});
        db.close();
    }

    /**
     * Deleting all alarms from database
     */
    public void deleteAllAlarms() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row. With AUTOINCREMENT, SQLite keeps counting from
        // the highest id ever used, so new alarms do not reuse old ids.
        db.delete(TABLE_ALARMS, null, null);
        db.close();
    }

    /**
     * Recomputing alarm
     */
    public void forceRecomputeAlarm(int id) {

        // The id must exist, since getAlarm returns null otherwise and the next line calls a
        // method on it.
        AlarmItem curr = getAlarm(id);

        // Unlike recomputeAlarm, this moves a repeating alarm forward even when its time is still
        // in the future.
        Calendar newCalendar = curr.getDate();
        newCalendar.set(Calendar.MILLISECOND, 0);

        //repeat to the next day(s)
        if (!curr.isQuickAlarm()) {
            // token is the number of days to add; it starts at 1, meaning the day after the
            // current date.
            int token = 1;
            int today = newCalendar.get(Calendar.DAY_OF_WEEK);
            // today becomes the index that MyUtility.todayHelper returns, and the scans below use
            // it as a position in the seven-entry day array.
            today = MyUtility.todayHelper(today);
            boolean[] adr = curr.getAlarmDay();

            // When no day is selected, nothing is added and the date stays as loaded.
            if (adr[0] || adr[1] || adr[2] || adr[3] || adr[4] || adr[5] || adr[6]) {

                //for the later days
                boolean hasFound = false;
                // Example: today is 2 and only adr[5] is set. i=3 is false (token 2), i=4 is false
                // (token 3), and i=5 is found, so three days are added. If today is 6, this loop
                // does not run.
                for (int i = today + 1; i < adr.length; ++i) {
                    if (adr[i]) {
                        hasFound = true;
                        break;
                    } else
                        ++token;
                }

                //if no later day is set, then check earlier days (including today)
                if (!hasFound)
                    for (int i = 0; i < adr.length; ++i) {
                        // Wrap-around example: today is 5 and only adr[1] is set. The first scan
                        // checks i=6 (token 2) and finds nothing. This scan checks i=0 (token 3),
                        // then stops at i=1, so three days are added. If only today itself is set,
                        // say index 3, the token reaches 4 after i=4 to 6 and then 7 after i=0 to
                        // 2, giving the same weekday one week later.
                        if (adr[i])
                            break;
                        else
                            ++token;
                    }

                //set calendar to next day(s)
                newCalendar.add(Calendar.DATE, token);

            }

            //inform that the time itself has changed
            if (!newCalendar.equals(curr.getDate()))
                curr.setLastModified(Calendar.getInstance().getTimeInMillis());

            // The date and the original date both receive the same computed calendar, so the
            // original date is reset to the new occurrence.
            curr.setDate(newCalendar);
            curr.setOriginalDate(newCalendar);

            //alarm time
            curr.setAlarmTime(newCalendar.getTimeInMillis());
        }

        // Quick alarms skip the computation above but are still written back unchanged.
        updateAlarm(curr);
    }

    /**
     * Recomputing alarm if its time has passed
     */
    public void recomputeAlarm(int id) {

        // The id must exist, for the same reason as in forceRecomputeAlarm.
        AlarmItem curr = getAlarm(id);

        // now keeps its milliseconds while the alarm date has none, so an alarm set to the current
        // second already counts as not after now.
        Calendar now = Calendar.getInstance();
        Calendar newCalendar = curr.getDate();
        newCalendar.set(Calendar.MILLISECOND, 0);

        //if not later than now
        if (!curr.isQuickAlarm() && !newCalendar.after(now)) {

            //repeat to the next day(s)
            int token = 1;
            // The weekday scan below is the same as in forceRecomputeAlarm, including the one-week
            // step when only the alarm's own weekday is selected.
            int today = newCalendar.get(Calendar.DAY_OF_WEEK);
            today = MyUtility.todayHelper(today);
            boolean[] adr = curr.getAlarmDay();

            // A non-quick alarm with no selected weekday takes the else branch and is treated as
            // one-shot.
            if (adr[0] || adr[1] || adr[2] || adr[3] || adr[4] || adr[5] || adr[6]) {

                //for the later days
                boolean hasFound = false;
                // Example: today is 2 and only adr[5] is set, so the date moves three days ahead.
                for (int i = today + 1; i < adr.length; ++i) {
                    if (adr[i]) {
                        hasFound = true;
                        break;
                    } else
                        ++token;
                }

                //if no later day is set, then check earlier days (including today)
                if (!hasFound)
                    for (int i = 0; i < adr.length; ++i) {
                        // If no later day in the week is set, counting continues from index 0, so
                        // the date wraps into the next week.
                        if (adr[i])
                            break;
                        else
                            ++token;
                    }

                //set calendar to next day(s)
                newCalendar.add(Calendar.DATE, token);

            }
            //go to today and deactivate it
            else {
                // The one-shot alarm keeps its time of day but takes today's date. Example: now is
                // 14:00 and the alarm was for 09:00 three days ago. It becomes today at 09:00,
                // which is not after now, so it moves to tomorrow at 09:00 and is deactivated.
                newCalendar.set(Calendar.YEAR, now.get(Calendar.YEAR));
                newCalendar.set(Calendar.MONTH, now.get(Calendar.MONTH));
                newCalendar.set(Calendar.DATE, now.get(Calendar.DATE));

                //if set earlier in this day
                if (!newCalendar.after(now))
                    newCalendar.add(Calendar.DATE, 1);

                // Being moved past now and deactivated, this alarm drops out of getSoonestAlarm's
                // activated rows.
                curr.setActivated(false);
            }

            //inform that the time itself has changed
            if (!newCalendar.equals(curr.getDate()))
                curr.setLastModified(Calendar.getInstance().getTimeInMillis());

            // The date and the original date get the same calendar here as well.
            curr.setDate(newCalendar);
            curr.setOriginalDate(newCalendar);

            //alarm time
            curr.setAlarmTime(newCalendar.getTimeInMillis());

        }

        // The write must come before the recursive call, because that call reloads the alarm with
        // getAlarm. Each step adds at least one day or lands the one-shot case after now, so the
        // recursion ends after at most as many steps as there are days in the backlog.
        updateAlarm(curr);

        // A repeating alarm moves one chosen day per step, so a date days in the past takes more.
        if (!curr.isQuickAlarm() && !curr.getDate().after(now))
            recomputeAlarm(id);
    }

    /**
     * Getting the soonest alarm
     */
    public AlarmItem getSoonestAlarm() {

        // This stays null when no activated alarm exists.
        AlarmItem result = null;
        int id;

        SQLiteDatabase db = this.getReadableDatabase();

        String
                selectQuery =
                "SELECT " + KEY_ID + ", " +
                        KEY_ACTIVATED + ", " +
                        KEY_ALARMTIME + ", " +
                        KEY_LASTMODIFIED +
                        " FROM " + TABLE_ALARMS +
                        " WHERE " + KEY_ACTIVATED + "=1" +
                        " AND " + KEY_ALARMTIME + "= (SELECT MIN(" + KEY_ALARMTIME + ")" +
                        " FROM " + TABLE_ALARMS + " WHERE " + KEY_ACTIVATED + "=1)" +
                        " ORDER BY " + KEY_LASTMODIFIED + " DESC";

        // The subquery finds the smallest alarm time among activated rows, and the outer query
        // returns every activated row tied at that time, newest modification first.
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // In this narrower SELECT, position 0 is _id, so the result does not depend on the
            // SELECT * index list.
            id = cursor.getInt(0);
            // getAlarm opens and closes its own database handle to load the full row for this id.
            result = getAlarm(id);
            db.close();
            cursor.close();

        } else
            db.close();

        // When several alarms share the earliest time, the one modified most recently is returned.
        return result;
    }

    /**
     * Getting current soonest alarms sorted by the latest modification
     */
    public ArrayList<AlarmItem> getSoonestAlarms() {

        // Uses the same tie query as getSoonestAlarm but keeps every tied row instead of the
        // first.
        ArrayList<AlarmItem> alarmList = new ArrayList<>();
        AlarmItem result;
        int id;

        SQLiteDatabase db = this.getReadableDatabase();

        String
                selectQuery =
                "SELECT " + KEY_ID + ", " +
                        KEY_ACTIVATED + ", " +
                        KEY_ALARMTIME + ", " +
                        KEY_LASTMODIFIED +
                        " FROM " + TABLE_ALARMS +
                        " WHERE " + KEY_ACTIVATED + "=1" +
                        " AND " + KEY_ALARMTIME + "= (SELECT MIN(" + KEY_ALARMTIME + ")" +
                        " FROM " + TABLE_ALARMS + " WHERE " + KEY_ACTIVATED + "=1)" +
                        " ORDER BY " + KEY_LASTMODIFIED + " DESC";

        Cursor cursor = db.rawQuery(selectQuery, null);

        // Rows arrive ordered by last modification, newest first, and that order is kept in the
        // list.
        if (cursor.moveToFirst()) {
            do {
                id = cursor.getInt(0);
                // Each id is loaded in full through getAlarm, which opens and closes its own
                // database handle.
                result = getAlarm(id);

                alarmList.add(result);
            } while (cursor.moveToNext());
        } else
            alarmList = null;

        db.close();
        cursor.close();

        // Every list entry shares the same alarm time, the earliest among activated alarms.
        return alarmList;
    }


}
