/*
 * Holds every setting of one alarm as plain fields, with getters and a few setters. The full
 * constructors take all the values at once. The one with an id is for alarms that already have a
 * key; the one without leaves id at 0. The day array is copied only on the way in: getAlarmDay
 * hands out the array itself.
 */
package lantatix.tools.coolalarm;

import java.util.Calendar;

/**
 * One alarm as DBHandler stores it. alarmDay runs Monday first. getDate and getOriginalDate hand
 * out copies, so a caller may change the Calendar it gets without changing the alarm.
 */
public class AlarmItem {

	private int id;
	private String title;
	private String notes;
	private Calendar date;
	private Calendar originalDate;
	private long snoozeTime;
	/**
	 * Every constructor starts this at the millisecond time of date. setAlarmTime can move it away
	 * from date, and clone copies it as it stands.
	 */
	private long alarmTime;
	private boolean activated;
	private boolean repeated;
	private boolean vibrate;
	private boolean sound;
	private boolean quickAlarm;
	/**
	 * Replaced by a copy in the full constructors, but getAlarmDay returns this array directly, so
	 * writes to the returned array change the alarm.
	 */
	private boolean[] alarmDay = new boolean[7];
	private String musicPath;
	private int musicLastType;
	private int musicLastPosition;
	private String picPath;
	private int picRotation;
	private int volume;
	/**
	 * Set when the object is made, so an alarm rebuilt from stored values gets the current time
	 * here unless clone copies the old value over it.
	 */
	private long creationTime = Calendar.getInstance().getTimeInMillis();
	private long lastModified;
	private int backgroundColor;
	private boolean reqHandling;

	public AlarmItem() {
		// The default alarm is the present moment; date and originalDate hold separate copies of
		// it.
		setDate(Calendar.getInstance());
		setOriginalDate(date);
		alarmTime = date.getTimeInMillis();
	}

	public AlarmItem(String title, String notes, Calendar date, Calendar originalDate,
			long snoozeTime, boolean activated, boolean repeated, boolean vibrate, boolean sound,
			boolean quickAlarm, boolean[] alarmDay, String musicPath, int musicLastType,
			int musicLastPosition, String picPath, int picRotation, int volume, long lastModified,
			int backgroundColor, boolean reqHandling) {
		this.title = title;
		this.notes = notes;
		setDate(date);
		setOriginalDate(originalDate);
		// Reads the argument, which is the same moment as the copy now held in date.
		this.alarmTime = date.getTimeInMillis();
		this.snoozeTime = snoozeTime;
		this.activated = activated;
		this.repeated = repeated;
		this.vibrate = vibrate;
		this.sound = sound;
		this.quickAlarm = quickAlarm;
		// A null alarmDay fails here with a NullPointerException.
		this.alarmDay = alarmDay.clone();
		this.musicPath = musicPath;
		this.musicLastType = musicLastType;
		this.musicLastPosition = musicLastPosition;
		this.picPath = picPath;
		this.picRotation = picRotation;
		this.volume = volume;
		this.lastModified = lastModified;
		this.backgroundColor = backgroundColor;
		this.reqHandling = reqHandling;
	}

	public AlarmItem(int id, String title, String notes, Calendar date, Calendar originalDate,
			long snoozeTime, boolean activated, boolean repeated, boolean vibrate, boolean sound,
			boolean quickAlarm, boolean[] alarmDay, String musicPath, int musicLastType,
			int musicLastPosition, String picPath, int picRotation, int volume, long lastModified,
			int backgroundColor, boolean reqHandling) {
		this(title, notes, date, originalDate, snoozeTime, activated, repeated, vibrate, sound,
				quickAlarm, alarmDay, musicPath, musicLastType, musicLastPosition, picPath,
				picRotation, volume, lastModified, backgroundColor, reqHandling);
		// The chained constructor leaves id at 0, so the id is set afterwards.
		this.id = id;
	}

	/**
	 * A copy with the same id and values, whose dates are its own.
	 */
	public static AlarmItem clone(AlarmItem a) {
		AlarmItem copy = new AlarmItem(a.id, a.title, a.notes, a.date, a.originalDate,
				a.snoozeTime, a.activated, a.repeated, a.vibrate, a.sound, a.quickAlarm,
				a.alarmDay, a.musicPath, a.musicLastType, a.musicLastPosition, a.picPath,
				a.picRotation, a.volume, a.lastModified, a.backgroundColor, a.reqHandling);
		// The constructor derived alarmTime from date and gave the copy a new creationTime. These
		// lines restore the source's values, which can differ from those.
		copy.alarmTime = a.alarmTime;
		copy.creationTime = a.creationTime;
		return copy;
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getTitle() { return title; }
	public String getNotes() { return notes; }
	public Calendar getDate() { return (Calendar) date.clone(); }
	public void setDate(Calendar date) { this.date = (Calendar) date.clone(); }
	public Calendar getOriginalDate() { return (Calendar) originalDate.clone(); }
	public void setOriginalDate(Calendar originalDate) { this.originalDate = (Calendar) originalDate.clone(); }
	public long getSnoozeTime() { return snoozeTime; }
	public long getAlarmTime() { return alarmTime; }
	public void setAlarmTime(long alarmTime) { this.alarmTime = alarmTime; }
	public boolean isActivated() { return activated; }
	public void setActivated(boolean activated) { this.activated = activated; }
	public boolean isRepeated() { return repeated; }
	public boolean isVibrate() { return vibrate; }
	public void setVibrate(boolean vibrate) { this.vibrate = vibrate; }
	public boolean isSound() { return sound; }
	public void setSound(boolean sound) { this.sound = sound; }
	public boolean isQuickAlarm() { return quickAlarm; }
	/**
	 * Returns the live array, unlike the Calendar getters.
	 */
	public boolean[] getAlarmDay() { return alarmDay; }
	public String getMusicPath() { return musicPath; }
	public void setMusicPath(String musicPath) { this.musicPath = musicPath; }
	public int getMusicLastType() { return musicLastType; }
	public int getMusicLastPosition() { return musicLastPosition; }
	public String getPicPath() { return picPath; }
	public int getPicRotation() { return picRotation; }
	public void setPicRotation(int picRotation) { this.picRotation = picRotation; }
	public int getVolume() { return volume; }
	public void setVolume(int volume) { this.volume = volume; }
	public long getCreationTime() { return creationTime; }
	public long getLastModified() { return lastModified; }
	public void setLastModified(long lastModified) { this.lastModified = lastModified; }
	public int getBackgroundColor() { return backgroundColor; }
	public boolean isReqHandling() { return reqHandling; }
	public void setReqHandling(boolean reqHandling) { this.reqHandling = reqHandling; }
}
