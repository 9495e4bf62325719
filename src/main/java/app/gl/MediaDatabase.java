/*
 * Stores media file metadata and a short recently played list in a local SQLite database through
 * one process-wide instance. getInstance builds that instance lazily, and its DatabaseHelper
 * creates both tables on first open or adds missing columns when the stored version is older.
 * Readers turn each media row into a MediaFileData, splitting joined list columns back into
 * arrays, while the add methods flatten arrays into text and write only fields that hold a value.
 * Every method shares the one helper, most wrap their work in a transaction on the writable
 * database, and each catches SQLiteException rather than letting it propagate.
 */
package app.gl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.media.AppContextHolder;
import app.media.MediaUtils;

import com.module.videoplayer.data.MediaFileData;

import java.util.ArrayList;

public class MediaDatabase {
	/**
	 * getReadableDatabase normally hands back the same object as getWritableDatabase, which is why
	 * the query methods below can read through this one while a transaction is open on the
	 * writable one.
	 */
	public SQLiteDatabase getReadableDb() {
		return this.m_dbHelper.getReadableDatabase();
	}

	/**
	 * The first call to either getter opens the database, so onCreate or onUpgrade runs inside
	 * whichever method touches the database first.
	 */
	public SQLiteDatabase getWritableDb() {
		return m_dbHelper.getWritableDatabase();
	}
	
	/**
	 * Opens the file named by DB_NAME at DB_VERSION; the framework calls onCreate for a new file
	 * and onUpgrade when the stored version is lower than DB_VERSION.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper{
		public DatabaseHelper(Context c) {
			super(c, DB_NAME, null, DB_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The version integer packs three two-digit parts as major*10000 + minor*100 + tiny;
			// for example 10300 gives 1, 3 and 0, which the format below turns into 1.3.0.
			int vmajor = (int)(oldVersion / 10000);
			int vminor = (int)(oldVersion / 100) % 100;
			int vtiny  = (int)(oldVersion % 100);
			
			String version = String.format("%d.%d.%d", vmajor, vminor, vtiny);
			upgradeTables(db, version);
		}
	}
	
	/**
	 * Table and column names. Every SQL string is built by concatenating these, so renaming one
	 * changes the schema, and existing files would no longer match it unless upgradeTables adds
	 * the new name.
	 */
	private static final String DB_NAME = "s_video_player.db";
	private static final String DB_TABLE_MEDIAFILE = "DB_TABLE_MEDIAFILE";
	private static final String DB_RECORD_ROTATE = "DB_RECORD_ROTATE";
	private static final String DB_RECORD_VIDEOCODEC = "DB_RECORD_VIDEOCODEC";
	private static final String DB_RECORD_VIDEOCODEC_LONG = "DB_RECORD_VIDEOCODEC_LONG";
	private static final String DB_RECORD_AUDIOCODEC = "DB_RECORD_AUDIOCODEC";
	private static final String DB_RECORD_AUDIOCODEC_LONG = "DB_RECORD_AUDIOCODEC_LONG";
	private static final String DB_RECORD_SUBTITLENAME = "DB_RECORD_SUBTITLENAME";
	private static final String DB_RECORD_MIRROR = "DB_RECORD_MIRROR";
	private static final String DB_RECORD_AUDIOCHANNELS = "DB_RECORD_AUDIOCHANNELS";
	private static final String DB_RECORD_AUDIOSAMPLERATE = "DB_RECORD_AUDIOSAMPLERATE";
	private static final String DB_RECORD_FOLDERPATH = "DB_RECORD_FOLDERPATH";
	private static final String DB_TABLE_RECENTPLAYED = "DB_TABLE_RECENTPLAYED";
	private static final String DB_RECORD_PLAYEDTIME = "DB_RECORD_PLAYEDTIME";
	private static final String DB_RECORD_NEWTAG = "DB_RECORD_NEWTAG";
	private static final String DB_RECORD_SUBTITLEPATH = "DB_RECORD_SUBTITLEPATH";
	private static final String DB_RECORD_FILEPATH = "DB_RECORD_FILEPATH";
	private static final String DB_RECORD_PLAYEDPOSITION = "DB_RECORD_PLAYEDPOSITION";	
	private static final String DB_RECORD_VIDEOBITRATE = "DB_RECORD_VIDEOBITRATE";
	private static final String DB_RECORD_AUDIOBITRATE = "DB_RECORD_AUDIOBITRATE";
	private static final String DB_RECORD_FRAMEWIDTH = "DB_RECORD_FRAMEWIDTH";
	private static final String DB_RECORD_FRAMEHEIGHT = "DB_RECORD_FRAMEHEIGHT"; 		
	private static final String DB_RECORD_FRAMERATE ="DB_RECORD_FRAMERATE"; 
	private static final String DB_RECORD_AUDIOINDEX = "DB_RECORD_AUDIOINDEX"; 			
	private static final String DB_RECORD_SUBTITLEINDEX = "DB_RECORD_SUBTITLEINDEX";	
	private static final String DB_RECORD_AUDIOLANG = "DB_RECORD_AUDIOLANG";			
	private static final String DB_RECORD_SUBTITLELANG = "DB_RECORD_SUBTITLELANG";		
	private static final String DB_RECORD_FILESIZE = "DB_RECORD_FILESIZE"; 				
	private static final String DB_RECORD_PLAYBACKSPEED = "DB_RECORD_PLAYBACKSPEED";	
	private static final String DB_RECORD_DISPLAYNAME = "DB_RECORD_DISPLAYNAME";
	private static final String DB_RECORD_DURATION = "DB_RECORD_DURATION";
	
	/**
	 * Read back by onUpgrade as 1.3.0. Raising it makes the framework call onUpgrade once on each
	 * device holding a lower version.
	 */
	private static final int DB_VERSION = 10300;
	
	/**
	 * Created once in the private constructor and shared by every method; all database access goes
	 * through it.
	 */
	private DatabaseHelper m_dbHelper = null;
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully constructed instance
	 * to other threads.
	 */
	private static volatile MediaDatabase m_instance = null;
	
	/**
	 * The helper receives whatever context AppContextHolder returns at the moment of the first
	 * getInstance call.
	 */
	private MediaDatabase() {
		m_dbHelper = new DatabaseHelper(AppContextHolder.getAppContext());
	}
	
	/**
	 * The first null check avoids taking the lock once the instance exists; the second, made under
	 * the class lock, stops two threads that both saw null from building two instances and two
	 * helpers.
	 */
	public static MediaDatabase getInstance() {
		if (m_instance == null) {
			synchronized (MediaDatabase.class) {
				if (m_instance == null) {
					m_instance = new MediaDatabase();
				}
			}
		}
		
		return m_instance;
	}
	
	/**
	 * Runs from onCreate. Both statements run in one transaction; if either throws SQLiteException
	 * the exception is dropped, and endTransaction discards the work because
	 * setTransactionSuccessful was not reached.
	 */
	private void createTables(SQLiteDatabase db) {
		StringBuilder sbSql = new StringBuilder();
		
		try {
			db.beginTransaction();
	
			sbSql.setLength(0);											
			// The media table has no primary key or unique constraint, so nothing in the schema
			// keeps file paths distinct; addMediaFile and addMediaFiles look for an existing path
			// themselves.
			sbSql.append("CREATE TABLE IF NOT EXISTS " + DB_TABLE_MEDIAFILE + " (")
				.append(DB_RECORD_DISPLAYNAME + " TEXT, ")
				.append(DB_RECORD_FILEPATH + " TEXT, ")
				.append(DB_RECORD_FOLDERPATH + " TEXT, ")
				.append(DB_RECORD_SUBTITLEPATH + " TEXT, ")
				.append(DB_RECORD_ROTATE + " TEXT, ")
				.append(DB_RECORD_VIDEOCODEC + " TEXT, ")
				.append(DB_RECORD_VIDEOCODEC_LONG + " TEXT, ")
				.append(DB_RECORD_AUDIOCODEC + " TEXT, ")
				.append(DB_RECORD_AUDIOCODEC_LONG + " TEXT, ")
				.append(DB_RECORD_AUDIOLANG + " TEXT, ")
				.append(DB_RECORD_SUBTITLELANG + " TEXT, ")
				.append(DB_RECORD_SUBTITLENAME + " TEXT, ")
				.append(DB_RECORD_FILESIZE + " INTEGER default 0, ")
				.append(DB_RECORD_DURATION + " INTEGER default 0, ")	
				.append(DB_RECORD_AUDIOINDEX + " TEXT, ")
				.append(DB_RECORD_AUDIOSAMPLERATE + " TEXT, ")
				.append(DB_RECORD_AUDIOCHANNELS + " TEXT, ")
				.append(DB_RECORD_AUDIOBITRATE + " TEXT, ")
				.append(DB_RECORD_SUBTITLEINDEX + " TEXT, ")
				.append(DB_RECORD_NEWTAG + " INTEGER default 0, ")
				.append(DB_RECORD_PLAYEDPOSITION + " INTEGER default 0, ")		
				.append(DB_RECORD_VIDEOBITRATE + " INTEGER default 0, ")
				.append(DB_RECORD_FRAMEWIDTH + " INTEGER default 0, ")
				.append(DB_RECORD_FRAMEHEIGHT + " INTEGER default 0, ")
				.append(DB_RECORD_FRAMERATE + " INTEGER default 0, ")
				.append(DB_RECORD_MIRROR + " INTEGER default 0, ")
				.append(DB_RECORD_PLAYBACKSPEED + " INTEGER default 1")
				.append(");");
			db.execSQL(sbSql.toString());
			
			sbSql.setLength(0);
			// The recent list table holds a path and the time it was played, in milliseconds from
			// System.currentTimeMillis as written by addRecentPlayed.
			sbSql.append("CREATE TABLE IF NOT EXISTS " + DB_TABLE_RECENTPLAYED + " (")
				.append(DB_RECORD_FILEPATH + " TEXT, ")
				.append(DB_RECORD_PLAYEDTIME + " INTEGER default 0")
				.append(");");
			db.execSQL(sbSql.toString());		
			
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Runs from onUpgrade. It re-runs the create statements, which do nothing for tables that
	 * already exist, drops DB_TABLE_CODECINFO, then compares the media table's columns with the
	 * current list and adds any that are missing.
	 */
	private void upgradeTables(SQLiteDatabase db, String version) {
		StringBuilder sbSql = new StringBuilder();
		
		Cursor c = null;
		try {						
			db.beginTransaction();
						
			sbSql.setLength(0);
			// Creates the media table in its full current form when an older file lacks it; this
			// column list has to stay identical to the one in createTables.
			sbSql.append("CREATE TABLE IF NOT EXISTS " + DB_TABLE_MEDIAFILE + " (")
				.append(DB_RECORD_DISPLAYNAME + " TEXT, ")
				.append(DB_RECORD_FILEPATH + " TEXT, ")
				.append(DB_RECORD_FOLDERPATH + " TEXT, ")
				.append(DB_RECORD_SUBTITLEPATH + " TEXT, ")
				.append(DB_RECORD_ROTATE + " TEXT, ")
				.append(DB_RECORD_VIDEOCODEC + " TEXT, ")
				.append(DB_RECORD_VIDEOCODEC_LONG + " TEXT, ")
				.append(DB_RECORD_AUDIOCODEC + " TEXT, ")
				.append(DB_RECORD_AUDIOCODEC_LONG + " TEXT, ")
				.append(DB_RECORD_AUDIOLANG + " TEXT, ")
				.append(DB_RECORD_SUBTITLELANG + " TEXT, ")
				.append(DB_RECORD_SUBTITLENAME + " TEXT, ")
				.append(DB_RECORD_FILESIZE + " INTEGER default 0, ")
				.append(DB_RECORD_DURATION + " INTEGER default 0, ")	
				.append(DB_RECORD_AUDIOINDEX + " TEXT, ")
				.append(DB_RECORD_AUDIOSAMPLERATE + " TEXT, ")
				.append(DB_RECORD_AUDIOCHANNELS + " TEXT, ")
				.append(DB_RECORD_AUDIOBITRATE + " TEXT, ")
				.append(DB_RECORD_SUBTITLEINDEX + " TEXT, ")
				.append(DB_RECORD_NEWTAG + " INTEGER default 0, ")
				.append(DB_RECORD_PLAYEDPOSITION + " INTEGER default 0, ")		
				.append(DB_RECORD_VIDEOBITRATE + " INTEGER default 0, ")
				.append(DB_RECORD_FRAMEWIDTH + " INTEGER default 0, ")
				.append(DB_RECORD_FRAMEHEIGHT + " INTEGER default 0, ")
				.append(DB_RECORD_FRAMERATE + " INTEGER default 0, ")
				.append(DB_RECORD_MIRROR + " INTEGER default 0, ")
				.append(DB_RECORD_PLAYBACKSPEED + " INTEGER default 1")
				.append(");");
			db.execSQL(sbSql.toString());
			
			// No method in this class reads or writes this table.
			db.execSQL("DROP TABLE IF EXISTS DB_TABLE_CODECINFO");
			
			sbSql.setLength(0);
			sbSql.append("CREATE TABLE IF NOT EXISTS " + DB_TABLE_RECENTPLAYED + " (")
			.append(DB_RECORD_FILEPATH + " TEXT, ")
			.append(DB_RECORD_PLAYEDTIME + " INTEGER default 0")
			.append(");");
			db.execSQL(sbSql.toString());		
			
			sbSql.setLength(0);
			// The query is run only so the cursor reports the table's column names; getColumnIndex
			// returns -1 for a name the table lacks, and no rows are read.
			sbSql.append("SELECT * FROM " + DB_TABLE_MEDIAFILE);
			c = db.rawQuery(sbSql.toString(), null);
			
			if(c != null) {
				// Each missing column is added with the same type and default it has in the create
				// statement, and existing rows receive that default, or null for TEXT. Columns not
				// checked here are not added, so an older table lacking one of them keeps lacking
				// it.
				if(c.getColumnIndex(DB_RECORD_AUDIOINDEX) < 0) {
					sbSql.setLength(0);
					sbSql.append("ALTER TABLE ").append(DB_TABLE_MEDIAFILE)
						.append(" ADD COLUMN ").append(DB_RECORD_AUDIOINDEX).append(" TEXT");
					db.execSQL(sbSql.toString());
				}
	
				if(c.getColumnIndex(DB_RECORD_AUDIOCHANNELS) < 0) {
					sbSql.setLength(0);
					sbSql.append("ALTER TABLE ").append(DB_TABLE_MEDIAFILE)
						.append(" ADD COLUMN ").append(DB_RECORD_AUDIOCHANNELS).append(" TEXT");
					db.execSQL(sbSql.toString());
				}
					
				if(c.getColumnIndex(DB_RECORD_SUBTITLEINDEX) < 0) {
					sbSql.setLength(0);
					sbSql.append("ALTER TABLE ").append(DB_TABLE_MEDIAFILE)
						.append(" ADD COLUMN ").append(DB_RECORD_SUBTITLEINDEX).append(" TEXT");
					db.execSQL(sbSql.toString());
				}
					
				if(c.getColumnIndex(DB_RECORD_SUBTITLENAME) < 0) {
					sbSql.setLength(0);
					sbSql.append("ALTER TABLE ").append(DB_TABLE_MEDIAFILE)
						.append(" ADD COLUMN ").append(DB_RECORD_SUBTITLENAME).append(" TEXT");
					db.execSQL(sbSql.toString());
				}
					
				if(c.getColumnIndex(DB_RECORD_AUDIOLANG) < 0) {
					sbSql.setLength(0);
					sbSql.append("ALTER TABLE ").append(DB_TABLE_MEDIAFILE)
						.append(" ADD COLUMN ").append(DB_RECORD_AUDIOLANG).append(" TEXT");
					db.execSQL(sbSql.toString());
				}			
										
				if(c.getColumnIndex(DB_RECORD_MIRROR) < 0) {
					sbSql.setLength(0);
					sbSql.append("ALTER TABLE ").append(DB_TABLE_MEDIAFILE)
						.append(" ADD COLUMN ").append(DB_RECORD_MIRROR).append(" INTEGER default 0");
					db.execSQL(sbSql.toString());
				}
				
				// The default of 1 matches the create statement, so rows that existed before the
				// upgrade read back a speed of 1 rather than null.
				if(c.getColumnIndex(DB_RECORD_PLAYBACKSPEED) < 0) {
					sbSql.setLength(0);
					sbSql.append("ALTER TABLE ").append(DB_TABLE_MEDIAFILE)
						.append(" ADD COLUMN ").append(DB_RECORD_PLAYBACKSPEED).append(" INTEGER default 1");
					db.execSQL(sbSql.toString());
				}
											
				if(c.getColumnIndex(DB_RECORD_VIDEOCODEC_LONG) < 0) {
					sbSql.setLength(0);
					sbSql.append("ALTER TABLE ").append(DB_TABLE_MEDIAFILE)
						.append(" ADD COLUMN ").append(DB_RECORD_VIDEOCODEC_LONG).append(" TEXT");
					db.execSQL(sbSql.toString());
				}
													
				if(c.getColumnIndex(DB_RECORD_AUDIOCODEC_LONG) < 0) {
					sbSql.setLength(0);
					sbSql.append("ALTER TABLE ").append(DB_TABLE_MEDIAFILE)
						.append(" ADD COLUMN ").append(DB_RECORD_AUDIOCODEC_LONG).append(" TEXT");
					db.execSQL(sbSql.toString());
				}
			}
							
			// Reached only when every statement succeeded; any SQLiteException skips it, so
			// endTransaction discards the changes.
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {}
		finally {
			// The cursor is closed before endTransaction on both the success and the failure path.
			if(c != null) c.close();
			
			db.endTransaction();
		}
	}
	
	/**
	 * Records path as played now, trimming the oldest entry first when five or more are stored.
	 * Always returns true, even when SQLite threw.
	 */
	public boolean addRecentPlayed(String path) {
		Cursor c = null;
		
		try {
			ContentValues values = new ContentValues();
			values.put(DB_RECORD_FILEPATH, path);
			values.put(DB_RECORD_PLAYEDTIME, System.currentTimeMillis());
					
			// The transaction is opened on the writable database before the query, so the count,
			// the delete and the insert are committed or discarded together.
			getWritableDb().beginTransaction();
			// Rows come newest first, so the last row is the oldest entry.
			c = getReadableDb().query(DB_TABLE_RECENTPLAYED, null, null, null, null, null, DB_RECORD_PLAYEDTIME + " desc");
			// once five entries are stored, the oldest one is dropped
			if(c.getCount() >= 5) {
				if(c.moveToLast()) {
					// The delete matches on played time, so every row sharing the oldest time is
					// removed. With five rows and distinct times, one row goes and the insert
					// brings the count back to five.
					String selection = DB_RECORD_PLAYEDTIME + " = " 
							+ c.getString(c.getColumnIndex(DB_RECORD_PLAYEDTIME));
					
					getWritableDb().delete(DB_TABLE_RECENTPLAYED, selection, null);
				}
			}

			// With no unique constraint on the table, replace acts as a plain insert; playing a
			// path already in the list adds another row for it rather than moving the existing
			// one.
			getWritableDb().replace(DB_TABLE_RECENTPLAYED, null, values);
			getWritableDb().setTransactionSuccessful();
		} catch (SQLiteException e) {}
		finally {
			if(c != null) 
				c.close();
			// endTransaction commits only when setTransactionSuccessful ran, so a failed delete or
			// insert leaves the previous list as it was.
			getWritableDb().endTransaction();
		}		
		
		return true;		
	}
	
	/**
	 * Returns the stored paths newest first. It never returns an empty list: with no rows, or when
	 * the query throws before the first row, the result is null, so callers must check for null.
	 */
	public ArrayList<String> getRecentPlayedPaths() {
		Cursor c = null;
		ArrayList<String> arrPaths = null;
		
		try {
			// The transaction only brackets a read; it is marked successful so endTransaction
			// commits with nothing changed.
			getWritableDb().beginTransaction();
			c = getReadableDb().query(DB_TABLE_RECENTPLAYED, null, null, null, null, null, DB_RECORD_PLAYEDTIME + " desc");
			if(c.moveToFirst()) {
				arrPaths = new ArrayList<String>();
				
				do {
					String path = c.getString(c.getColumnIndex(DB_RECORD_FILEPATH));
					arrPaths.add(path);
				} while (c.moveToNext());
			}
			
			getWritableDb().setTransactionSuccessful();
		} catch (SQLiteException e) {}
		finally {
			if(c != null) 
				c.close();
			getWritableDb().endTransaction();			
		}
		
		return arrPaths;
	}
	
	/**
	 * Collects the file path of every media row, in table order, for the duplicate check in
	 * addMediaFiles. Returns null rather than an empty list when there are no rows or the query
	 * fails. No transaction is opened here, and addMediaFiles calls this before starting its own.
	 */
	private ArrayList<String> getAllFilePaths() {
		ArrayList<String> arrPaths = null;
		Cursor c = null;
		
		try {
			c = getReadableDb().query(DB_TABLE_MEDIAFILE, null, null, null, null, null, null);
	
			if(c.moveToFirst()) {
				arrPaths = new ArrayList<String>();
				
				do {
					String filepath = c.getString(c.getColumnIndex(DB_RECORD_FILEPATH));
					arrPaths.add(filepath);
				} while (c.moveToNext());
			}
		} catch (SQLiteException e) {
			MediaUtils.logError("[getMediaFiles] e = " + e);
		} finally {
			if(c != null) c.close();
		}
		return arrPaths;
	}
	/**
	 * Loads every media row into a MediaFileData, in the table's own order with no sort. Returns
	 * null when there are no rows; if SQLite throws partway through, the rows read so far are
	 * returned, or null if none were.
	 */
	public ArrayList<MediaFileData> getMediaFiles() {
		String audioCodecs, audioCodecsLong, audioLang, subtitleindex, subtitlelang, subtitleName;
		String audioIndex, audioSampleRate, audioChannels, audioBitrate;
		MediaFileData data = null;
		ArrayList<MediaFileData> arrMediaFiles = null;
		Cursor c = null;
		
		try {
			getWritableDb().beginTransaction();
			c = getReadableDb().query(DB_TABLE_MEDIAFILE, null, null, null, null, null, null);
	
			// moveToFirst is false for an empty result, so the list is never created and null is
			// returned.
			if(c.moveToFirst()) {
				arrMediaFiles = new ArrayList<MediaFileData>();
				
				do {
					data = new MediaFileData();
					
					data.setDisplayName(c.getString(c.getColumnIndex(DB_RECORD_DISPLAYNAME)));
					data.setFilePath(c.getString(c.getColumnIndex(DB_RECORD_FILEPATH)));
					data.setFolderPath(c.getString(c.getColumnIndex(DB_RECORD_FOLDERPATH)));
					data.setSubtitlePath(c.getString(c.getColumnIndex(DB_RECORD_SUBTITLEPATH)));
					data.setRotate(c.getString(c.getColumnIndex(DB_RECORD_ROTATE)));
					data.setVideoCodec(c.getString(c.getColumnIndex(DB_RECORD_VIDEOCODEC)));
					
					// Columns that upgradeTables can add to older files are read only after
					// getColumnIndex confirms them; a missing column, or a null or empty value,
					// leaves the MediaFileData field at its own default.
					int index = c.getColumnIndex(DB_RECORD_VIDEOCODEC_LONG);
					if(index >= 0) {
						String videoCodecLong = c.getString(index);
						if(videoCodecLong != null && videoCodecLong.length() > 0) {
							data.setVideoCodecLong(videoCodecLong);
						}
					}

					// List columns hold the text that the add methods build with joinStringArray;
					// splitArray turns it back into an array, and a null or empty cell leaves the
					// field unset.
					audioCodecs = c.getString(c.getColumnIndex(DB_RECORD_AUDIOCODEC));
					if(audioCodecs != null && audioCodecs.length() > 0) {
						data.setAudioCodecs(MediaUtils.splitArray(audioCodecs));
					}
					
					index = c.getColumnIndex(DB_RECORD_AUDIOCODEC_LONG);
					if(index >= 0) {
						audioCodecsLong = c.getString(index);					
						if(audioCodecsLong != null && audioCodecsLong.length() > 0) {
							data.setAudioCodecsLong(MediaUtils.splitArray(audioCodecsLong));
						}
					}
					
					index = c.getColumnIndex(DB_RECORD_AUDIOLANG);
					if(index >= 0){
						audioLang = c.getString(index);
						if(audioLang != null && audioLang.length() > 0) {
							data.setAudioLanguages(MediaUtils.splitArray(audioLang));
						}
					}
					
					// Subtitle languages and audio codecs are read without a presence check;
					// upgradeTables never adds them, so they exist only through the create
					// statement.
					subtitlelang = c.getString(c.getColumnIndex(DB_RECORD_SUBTITLELANG));
					if(subtitlelang != null && subtitlelang.length() > 0) {
						data.setSubtitleLanguages(MediaUtils.splitArray(subtitlelang));
					}
					
					index = c.getColumnIndex(DB_RECORD_SUBTITLENAME);
					if(index >= 0) {
						subtitleName = c.getString(index);
						if(subtitleName != null && subtitleName.length() > 0) {
							data.setSubtitleNames(MediaUtils.splitArray(subtitleName));
						}
					}
					
					// These integer columns default to 0, so a row written without the value reads
					// back as 0.
					data.setFileSize(c.getLong(c.getColumnIndex(DB_RECORD_FILESIZE)));
					data.setDuration(c.getLong(c.getColumnIndex(DB_RECORD_DURATION)));
					
					// Each of these is an int list written by joinIntArray.
					index = c.getColumnIndex(DB_RECORD_AUDIOINDEX);
					if(index >= 0) {
						audioIndex = c.getString(index);
						if(audioIndex != null && audioIndex.length() > 0) {
							data.setAudioIndices(MediaUtils.parseIntArray(audioIndex));
						}
					}
					
					audioSampleRate = c.getString(c.getColumnIndex(DB_RECORD_AUDIOSAMPLERATE));
					if(audioSampleRate != null && audioSampleRate.length() > 0) {
						data.setAudioSampleRates(MediaUtils.parseIntArray(audioSampleRate));
					}
					
					index = c.getColumnIndex(DB_RECORD_AUDIOCHANNELS);
					if(index >= 0) {
						audioChannels = c.getString(index);
						if(audioChannels != null && audioChannels.length() > 0) {
							data.setAudioChannels(MediaUtils.parseIntArray(audioChannels));
						}
					}
					
					audioBitrate = c.getString(c.getColumnIndex(DB_RECORD_AUDIOBITRATE));
					if(audioBitrate != null && audioBitrate.length() > 0) {
						data.setAudioBitrates(MediaUtils.parseIntArray(audioBitrate));
					}
					
					index = c.getColumnIndex(DB_RECORD_SUBTITLEINDEX);
					if(index >= 0) {
						subtitleindex = c.getString(index);
						if(subtitleindex != null && subtitleindex.length() > 0) {
							data.setSubtitleIndices(MediaUtils.parseIntArray(subtitleindex));
						}
					}
					
					data.setNewTag(c.getInt(c.getColumnIndex(DB_RECORD_NEWTAG)));
					data.setPlayedPosition(c.getInt(c.getColumnIndex(DB_RECORD_PLAYEDPOSITION)));
					data.setVideoBitrate(c.getInt(c.getColumnIndex(DB_RECORD_VIDEOBITRATE)));
					data.setFrameWidth(c.getInt(c.getColumnIndex(DB_RECORD_FRAMEWIDTH)));
					data.setFrameHeight(c.getInt(c.getColumnIndex(DB_RECORD_FRAMEHEIGHT)));
					// The frame rate column is declared INTEGER, but SQLite's integer affinity
					// keeps a non-whole number such as 29.97 as a real, so getFloat reads back the
					// value that was written.
					data.setFrameRate(c.getFloat(c.getColumnIndex(DB_RECORD_FRAMERATE)));
					
					
					// Speed and mirror mode are applied only when their columns exist; otherwise
					// the MediaFileData keeps its own default.
					index = c.getColumnIndex(DB_RECORD_PLAYBACKSPEED);
					if(index >= 0) {
						data.setPlaybackSpeed(c.getFloat(index));
					}

					index = c.getColumnIndex(DB_RECORD_MIRROR);
					if(index >= 0) {
						data.setMirrorMode(c.getInt(index));
					}					
					
					arrMediaFiles.add(data);
				} while (c.moveToNext());
			}
			
			getWritableDb().setTransactionSuccessful();
		} catch(SQLiteException e) {
			MediaUtils.logError("[getMediaFiles] e = " + e);
		} finally {
			// The cursor is closed before the transaction ends; both happen even after a logged
			// exception.
			if(c != null) c.close();
			getWritableDb().endTransaction();
		}
		return arrMediaFiles;
	}

	
	/**
	 * Uses the same row mapping as getMediaFiles, limited by selection, which becomes the WHERE
	 * clause text with no bound arguments; a null selection returns every row. Unlike
	 * getMediaFiles, columns that upgradeTables adds are read here without a presence check,
	 * except playback speed and mirror mode.
	 */
	public ArrayList<MediaFileData> getMediaFilesBySelection(String selection) {
		String audioCodecs, audioCodecsLong, audioLang, subtitleindex, subtitlelang, subtitleName;
		String audioIndex, audioSampleRate, audioChannels, audioBitrate;
		MediaFileData data = null;
		ArrayList<MediaFileData> arrMediaFiles = null;
		Cursor c = null;
		
		try {
			getWritableDb().beginTransaction();
			c = getReadableDb().query(DB_TABLE_MEDIAFILE, null, selection, null, null, null, null);
	
			if(c.moveToFirst()) {
				arrMediaFiles = new ArrayList<MediaFileData>();
				
				do {
					data = new MediaFileData();
					
					data.setDisplayName(c.getString(c.getColumnIndex(DB_RECORD_DISPLAYNAME)));
					data.setFilePath(c.getString(c.getColumnIndex(DB_RECORD_FILEPATH)));
					data.setFolderPath(c.getString(c.getColumnIndex(DB_RECORD_FOLDERPATH)));
					data.setSubtitlePath(c.getString(c.getColumnIndex(DB_RECORD_SUBTITLEPATH)));
					data.setRotate(c.getString(c.getColumnIndex(DB_RECORD_ROTATE)));
					data.setVideoCodec(c.getString(c.getColumnIndex(DB_RECORD_VIDEOCODEC)));
					// The long video codec is set even when it is null or empty, whereas
					// getMediaFiles skips it in that case.
					data.setVideoCodecLong(c.getString(c.getColumnIndex(DB_RECORD_VIDEOCODEC_LONG)));
					
					audioCodecs = c.getString(c.getColumnIndex(DB_RECORD_AUDIOCODEC));
					if(audioCodecs != null && audioCodecs.length() > 0) {
						data.setAudioCodecs(MediaUtils.splitArray(audioCodecs));
					}
					
					audioCodecsLong = c.getString(c.getColumnIndex(DB_RECORD_AUDIOCODEC_LONG));
					if(audioCodecsLong != null && audioCodecsLong.length() > 0) {
						data.setAudioCodecsLong(MediaUtils.splitArray(audioCodecsLong));
					}

					audioLang = c.getString(c.getColumnIndex(DB_RECORD_AUDIOLANG));
					if(audioLang != null && audioLang.length() > 0)
						data.setAudioLanguages(MediaUtils.splitArray(audioLang));
					
					subtitlelang = c.getString(c.getColumnIndex(DB_RECORD_SUBTITLELANG));
					if(subtitlelang != null && subtitlelang.length() > 0) {
						data.setSubtitleLanguages(MediaUtils.splitArray(subtitlelang));
					}
					
					subtitleName = c.getString(c.getColumnIndex(DB_RECORD_SUBTITLENAME));
					if(subtitleName != null && subtitleName.length() > 0) {
						data.setSubtitleNames(MediaUtils.splitArray(subtitleName));
					}
					
					data.setFileSize(c.getLong(c.getColumnIndex(DB_RECORD_FILESIZE)));
					data.setDuration(c.getLong(c.getColumnIndex(DB_RECORD_DURATION)));
					
					audioIndex = c.getString(c.getColumnIndex(DB_RECORD_AUDIOINDEX));
					if(audioIndex != null && audioIndex.length() > 0)
						data.setAudioIndices(MediaUtils.parseIntArray(audioIndex));
					
					audioSampleRate = c.getString(c.getColumnIndex(DB_RECORD_AUDIOSAMPLERATE));
					if(audioSampleRate != null && audioSampleRate.length() > 0) {
						data.setAudioSampleRates(MediaUtils.parseIntArray(audioSampleRate));
					}
					
					audioChannels = c.getString(c.getColumnIndex(DB_RECORD_AUDIOCHANNELS));
					if(audioChannels != null && audioChannels.length() > 0) {
						data.setAudioChannels(MediaUtils.parseIntArray(audioChannels));
					}
					
					audioBitrate = c.getString(c.getColumnIndex(DB_RECORD_AUDIOBITRATE));
					if(audioBitrate != null && audioBitrate.length() > 0) {
						data.setAudioBitrates(MediaUtils.parseIntArray(audioBitrate));
					}
					
					subtitleindex = c.getString(c.getColumnIndex(DB_RECORD_SUBTITLEINDEX));
					if(subtitleindex != null && subtitleindex.length() > 0) {
						data.setSubtitleIndices(MediaUtils.parseIntArray(subtitleindex));
					}
					
					data.setNewTag(c.getInt(c.getColumnIndex(DB_RECORD_NEWTAG)));
					data.setPlayedPosition(c.getInt(c.getColumnIndex(DB_RECORD_PLAYEDPOSITION)));
					data.setVideoBitrate(c.getInt(c.getColumnIndex(DB_RECORD_VIDEOBITRATE)));
					data.setFrameWidth(c.getInt(c.getColumnIndex(DB_RECORD_FRAMEWIDTH)));
					data.setFrameHeight(c.getInt(c.getColumnIndex(DB_RECORD_FRAMEHEIGHT)));
					data.setFrameRate(c.getFloat(c.getColumnIndex(DB_RECORD_FRAMERATE)));
					
					int index = c.getColumnIndex(DB_RECORD_PLAYBACKSPEED);
					if(index >= 0) {
						data.setPlaybackSpeed(c.getFloat(index));
					}
					
					index = c.getColumnIndex(DB_RECORD_MIRROR);
					if(index >= 0) {
						data.setMirrorMode(c.getInt(index));
					}		
					
					arrMediaFiles.add(data);
				} while (c.moveToNext());
			}

			getWritableDb().setTransactionSuccessful();
		} catch(SQLiteException e) {
			MediaUtils.logError("[getMediaFilesbySelection] e = " + e);
		} finally {
			if(c != null) c.close();
			getWritableDb().endTransaction();
		}
		// As in getMediaFiles, this is null when no row matched, and a failure partway through
		// returns the rows read so far.
		return arrMediaFiles;
	}	
	
	/**
	 * Updates the row with the same file path if one exists, otherwise inserts a new row.
	 * data.getFilePath() must not be null, because it is bound as the selection's argument.
	 * Runs outside a transaction, so the lookup and the write are separate statements. Always
	 * returns true.
	 */
	public boolean addMediaFile(MediaFileData data) {
		Cursor c = null;
				
		try {
			// Only fields holding a value are put, so an update leaves every other stored column
			// as it was, and an insert leaves those columns at their defaults.
			ContentValues values = new ContentValues();
			if(data.getDisplayName() != null && data.getDisplayName().length() > 0)
				values.put(DB_RECORD_DISPLAYNAME, data.getDisplayName());
			if(data.getFilePath() != null && data.getFilePath().length() > 0) {
				// The path is stored as it is and looked up below as a bound argument.
				values.put(DB_RECORD_FILEPATH, data.getFilePath());
			}
			if(data.getFolderPath() != null && data.getFolderPath().length() > 0) {
				values.put(DB_RECORD_FOLDERPATH, data.getFolderPath());
			}
			// Unlike the other text fields, an empty subtitle path is still written, so passing an
			// empty string clears a stored path on update; only null leaves it untouched.
			if(data.getSubtitlePath() != null) {
				values.put(DB_RECORD_SUBTITLEPATH, data.getSubtitlePath());
			}
			if(data.getRotate() != null && data.getRotate().length() > 0) {
				values.put(DB_RECORD_ROTATE, data.getRotate());
			}
			if(data.getVideoCodec() != null && data.getVideoCodec().length() > 0) {
				values.put(DB_RECORD_VIDEOCODEC, data.getVideoCodec());
			}
			if(data.getVideoCodecLong() != null && data.getVideoCodecLong().length() > 0) {
				values.put(DB_RECORD_VIDEOCODEC_LONG, data.getVideoCodecLong());
			}
			// Each array is flattened into one text cell with joinStringArray, and the readers
			// split it back with splitArray.
			if(data.getAudioCodecs() != null && data.getAudioCodecs().length > 0) {
				values.put(DB_RECORD_AUDIOCODEC, MediaUtils.joinStringArray(data.getAudioCodecs()));
			}
			if(data.getAudioCodecsLong() != null && data.getAudioCodecsLong().length > 0) {
				values.put(DB_RECORD_AUDIOCODEC_LONG, MediaUtils.joinStringArray(data.getAudioCodecsLong()));
			}
			if(data.getAudioLanguages() != null && data.getAudioLanguages().length > 0) {
				values.put(DB_RECORD_AUDIOLANG, MediaUtils.joinStringArray(data.getAudioLanguages()));
			}
			if(data.getSubtitleLanguages() != null && data.getSubtitleLanguages().length > 0) {
				values.put(DB_RECORD_SUBTITLELANG, MediaUtils.joinStringArray(data.getSubtitleLanguages()));
			}
			if(data.getSubtitleNames() != null && data.getSubtitleNames().length > 0) {
				values.put(DB_RECORD_SUBTITLENAME, MediaUtils.joinStringArray(data.getSubtitleNames()));
			}
			// A size, duration, bitrate, frame size, frame rate, speed or mirror value of 0 or
			// less counts as unset and is not written, so this method cannot set those columns
			// back to 0.
			if(data.getFileSize() > 0) {
				values.put(DB_RECORD_FILESIZE, data.getFileSize());
			}
			if(data.getDuration() > 0) {
				values.put(DB_RECORD_DURATION, data.getDuration());
			}
			if(data.getAudioIndices() != null && data.getAudioIndices().length > 0) {
				values.put(DB_RECORD_AUDIOINDEX, MediaUtils.joinIntArray(data.getAudioIndices()));
			}
			if(data.getAudioSampleRates() != null && data.getAudioSampleRates().length > 0) {
				values.put(DB_RECORD_AUDIOSAMPLERATE, MediaUtils.joinIntArray(data.getAudioSampleRates()));
			}
			if(data.getAudioChannels() != null && data.getAudioChannels().length > 0) {
				values.put(DB_RECORD_AUDIOCHANNELS, MediaUtils.joinIntArray(data.getAudioChannels()));
			}
			if(data.getAudioBitrates() != null && data.getAudioBitrates().length > 0) {
				values.put(DB_RECORD_AUDIOBITRATE, MediaUtils.joinIntArray(data.getAudioBitrates()));
			}
			if(data.getSubtitleIndices() != null && data.getSubtitleIndices().length > 0) {
				values.put(DB_RECORD_SUBTITLEINDEX, MediaUtils.joinIntArray(data.getSubtitleIndices()));
			}
			// The played position is the one number written when zero, so a zero replaces a stored
			// value.
			if(data.getPlayedPosition() >= 0) {
				values.put(DB_RECORD_PLAYEDPOSITION, data.getPlayedPosition());
			}
			if(data.getVideoBitrate() > 0) {
				values.put(DB_RECORD_VIDEOBITRATE,  data.getVideoBitrate());
			}
			if(data.getFrameWidth() > 0) {
				values.put(DB_RECORD_FRAMEWIDTH, data.getFrameWidth());
			}
			if(data.getFrameHeight() > 0) {
				values.put(DB_RECORD_FRAMEHEIGHT, data.getFrameHeight());
			}
			if(data.getFrameRate() > 0) {
				values.put(DB_RECORD_FRAMERATE, data.getFrameRate());
			}
			// An unset playback speed leaves the column default of 1 on insert.
			if(data.getPlaybackSpeed() > 0) {
				values.put(DB_RECORD_PLAYBACKSPEED, data.getPlaybackSpeed());
			}
			if(data.getMirrorMode() > 0) {
				values.put(DB_RECORD_MIRROR, data.getMirrorMode());
			}
			
			// The same bound selection serves the existence check and the update, so both match
			// the path exactly as stored.
			String selection = DB_RECORD_FILEPATH + " = ?";
			String[] selectionArgs = {data.getFilePath()};
			c = getReadableDb().query(DB_TABLE_MEDIAFILE, null, selection, selectionArgs, null, null, null);

			// On update, only the fields put above change. NEWTAG changes only when the new tag
			// is 2, which resets it to 0.
			if(c.getCount() > 0) {
				if(data.getNewTag() == 2) values.put(DB_RECORD_NEWTAG, 0);
				// Updates every row that carries this path if more than one exists.
				getWritableDb().update(DB_TABLE_MEDIAFILE, values, selection, selectionArgs);
			} else {
				// For a new row, a new tag of -1 stores 0 and a tag of 0 stores 1. Any other value
				// leaves the column default of 0.
				if(data.getNewTag() == -1) {
					values.put(DB_RECORD_NEWTAG, 0);
				} else if(data.getNewTag() == 0) {
					values.put(DB_RECORD_NEWTAG, 1);
				}
				
				getWritableDb().replace(DB_TABLE_MEDIAFILE, null, values);
			}
			
		} catch (SQLiteException e) {
			MediaUtils.logError("[addMediaFile] SQLiteException e = " + e);
		} finally {
			if(c != null)
				c.close();
		}
		
		return true;
	}

	/**
	 * Inserts each entry whose path is not already in the table, all inside one transaction.
	 * Returns true for a null or empty list and also after a logged failure.
	 */
	public boolean addMediaFiles(ArrayList<MediaFileData> arrMediaFiles) {
		MediaFileData data = null;
		
		if(arrMediaFiles == null || arrMediaFiles.size() <= 0)
			return true;
		
		// Paths are read once before the loop and not extended as rows are added, so two entries
		// with the same new path in one call are both inserted.
		ArrayList<String> mediaFilePaths = getAllFilePaths();
		
		getWritableDb().beginTransaction();
		
		try {
			for(int i=0; i<arrMediaFiles.size(); i++) {
				data = arrMediaFiles.get(i);
				// files already stored are skipped
				if(mediaFilePaths != null && mediaFilePaths.size() > 0) {
					// contains compares with equals, so a path differing only in letter case or a
					// trailing separator counts as new.
					if(mediaFilePaths.contains(data.getFilePath())) {
						continue;
					}					
				}
					
				// Builds the row the same way as addMediaFile, except that an empty subtitle path
				// is skipped here, and no update is made because only paths not yet stored reach
				// this point.
				ContentValues values = new ContentValues();
				if(data.getDisplayName() != null && data.getDisplayName().length() > 0)
					values.put(DB_RECORD_DISPLAYNAME, data.getDisplayName());
					
				if(data.getFilePath() != null && data.getFilePath().length() > 0) 
					values.put(DB_RECORD_FILEPATH, data.getFilePath());
					
				if(data.getFolderPath() != null && data.getFolderPath().length() > 0) {
					values.put(DB_RECORD_FOLDERPATH, data.getFolderPath());
				}
					
				if(data.getSubtitlePath() != null && data.getSubtitlePath().length() > 0) {
					values.put(DB_RECORD_SUBTITLEPATH, data.getSubtitlePath());
				}
					
				if(data.getRotate() != null && data.getRotate().length() > 0) {
					values.put(DB_RECORD_ROTATE, data.getRotate());
				}
					
				if(data.getVideoCodec() != null && data.getVideoCodec().length() > 0) {
					values.put(DB_RECORD_VIDEOCODEC, data.getVideoCodec());
				}
				
				if(data.getVideoCodecLong() != null && data.getVideoCodecLong().length() > 0) {
					values.put(DB_RECORD_VIDEOCODEC_LONG, data.getVideoCodecLong());
				}
					
				if(data.getAudioCodecs() != null && data.getAudioCodecs().length > 0) {
					values.put(DB_RECORD_AUDIOCODEC, MediaUtils.joinStringArray(data.getAudioCodecs()));
				}
					
				if(data.getAudioCodecsLong() != null && data.getAudioCodecsLong().length > 0) {
					values.put(DB_RECORD_AUDIOCODEC_LONG, MediaUtils.joinStringArray(data.getAudioCodecsLong()));
				}
					
				if(data.getAudioLanguages() != null && data.getAudioLanguages().length > 0) {
					values.put(DB_RECORD_AUDIOLANG, MediaUtils.joinStringArray(data.getAudioLanguages()));
				}
					
				if(data.getSubtitleLanguages() != null && data.getSubtitleLanguages().length > 0) {
					values.put(DB_RECORD_SUBTITLELANG, MediaUtils.joinStringArray(data.getSubtitleLanguages()));
				}
					
				if(data.getSubtitleNames() != null && data.getSubtitleNames().length > 0) {
					values.put(DB_RECORD_SUBTITLENAME, MediaUtils.joinStringArray(data.getSubtitleNames()));
				}
					
				if(data.getFileSize() > 0) {
					values.put(DB_RECORD_FILESIZE, data.getFileSize());
				}
					
				if(data.getDuration() > 0) {
					values.put(DB_RECORD_DURATION, data.getDuration());
				}
					
				if(data.getAudioIndices() != null && data.getAudioIndices().length > 0) {
					values.put(DB_RECORD_AUDIOINDEX, MediaUtils.joinIntArray(data.getAudioIndices()));
				}
					
				if(data.getAudioSampleRates() != null && data.getAudioSampleRates().length > 0) {
					values.put(DB_RECORD_AUDIOSAMPLERATE, MediaUtils.joinIntArray(data.getAudioSampleRates()));
				}
					
				if(data.getAudioChannels() != null && data.getAudioChannels().length > 0) {
					values.put(DB_RECORD_AUDIOCHANNELS, MediaUtils.joinIntArray(data.getAudioChannels()));
				}
					
				if(data.getAudioBitrates() != null && data.getAudioBitrates().length > 0) {
					values.put(DB_RECORD_AUDIOBITRATE, MediaUtils.joinIntArray(data.getAudioBitrates()));
				}
					
				if(data.getSubtitleIndices() != null && data.getSubtitleIndices().length > 0) {
					values.put(DB_RECORD_SUBTITLEINDEX, MediaUtils.joinIntArray(data.getSubtitleIndices()));
				}
					
				if(data.getPlayedPosition() >= 0) {
					values.put(DB_RECORD_PLAYEDPOSITION, data.getPlayedPosition());
				}
					
				if(data.getVideoBitrate() > 0) {
					values.put(DB_RECORD_VIDEOBITRATE,  data.getVideoBitrate());
				}
					
				if(data.getFrameWidth() > 0) {
					values.put(DB_RECORD_FRAMEWIDTH, data.getFrameWidth());
				}
					
				if(data.getFrameHeight() > 0) {
					values.put(DB_RECORD_FRAMEHEIGHT, data.getFrameHeight());
				}
					
				if(data.getFrameRate() > 0) {
					values.put(DB_RECORD_FRAMERATE, data.getFrameRate());
				}
					
				if(data.getPlaybackSpeed() > 0) {
					values.put(DB_RECORD_PLAYBACKSPEED, data.getPlaybackSpeed());
				}
					
				if(data.getMirrorMode() > 0) {
					values.put(DB_RECORD_MIRROR, data.getMirrorMode());
				}
				
				// Uses the same new tag mapping as a fresh row in addMediaFile.
				if(data.getNewTag() == -1) {
					values.put(DB_RECORD_NEWTAG, 0);
				} else if(data.getNewTag() == 0) {
					values.put(DB_RECORD_NEWTAG, 1);
				}
				getWritableDb().replace(DB_TABLE_MEDIAFILE, null, values);
			}
			
			// Any SQLiteException jumps past the rest of the loop and this call, so endTransaction
			// rolls back every row already inserted in the same call.
			getWritableDb().setTransactionSuccessful();
		} catch(SQLiteException e) {
			MediaUtils.logError("[addMediaFile] SQLiteException e = " + e);
		} finally {
			getWritableDb().endTransaction();
		}
		
		return true;
	}
	
	/**
	 * Returns false only when SQLite throws; deleting no row still returns true. filepath must not
	 * be null. The path is matched as stored, as a bound argument.
	 */
	public boolean removeMediaFile(String filepath) {
		String selection = DB_RECORD_FILEPATH + " = ?";
		try {
			getWritableDb().beginTransaction();
			getWritableDb().delete(DB_TABLE_MEDIAFILE, selection, new String[]{filepath});
			getWritableDb().setTransactionSuccessful();			
		} catch(SQLiteException e) {
			// Returning from the catch still runs finally, and endTransaction there rolls the
			// delete back because it was not marked successful.
			return false;
		} finally {
			getWritableDb().endTransaction();
		}
		
		return true;
	}
}
