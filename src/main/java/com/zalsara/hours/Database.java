/*
 * Stores clients, projects, tasks and time entries in four SQLite tables and turns them into
 * lists, day subtotals and billing totals. Projects and tasks refer to their parents by name, not
 * by row id, so renames and deletes are carried by hand across PROJECT, TASK and TIME. Writes go
 * through Main.sync inside a transaction and return 0, DB_ERROR_FULL, DB_ERROR_CONSTRAINT or -1,
 * while reads use the static db handle and return null, 0 or an empty or partial Vector when
 * nothing is found or a query fails. All methods share static ContentValues, where strings and
 * argument arrays that each call refills, so calls must not overlap. Columns added after the first
 * schema are applied in onOpen, keyed on Main.updateVersion rather than on the helper's version
 * number.
 */
package com.zalsara.hours;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class Database extends SQLiteOpenHelper {
	
    private static final String DATABASE_NAME    = "gbaHours.db";
    /**
     * The helper's version stays constant and onUpgrade is empty, so SQLiteOpenHelper never
     * triggers an upgrade; schema changes are tracked by UPDATE_VERSION against Main.updateVersion
     * instead.
     */
    private static final int    DATABASE_VERSION = 2;
	/**
	 * Schema level of a newly created file. onCreate stores it in Main.updateVersion, so onOpen
	 * skips every ALTER step for a fresh database, whose CREATE statements already hold those
	 * columns.
	 */
	private static final int    UPDATE_VERSION = 5;

	/**
	 * Handle used by every read query and by deleteAll. Each constructor call sets it, so the most
	 * recently constructed instance decides which connection all instances read from.
	 */
	public static SQLiteDatabase db;

	/**
	 * Shared by every write method. Each one clears it before filling it, so nothing carries over
	 * from an earlier call, but two calls running at the same time would overwrite each other's
	 * columns.
	 */
	static private ContentValues values   = new ContentValues();
	
	/**
	 * Overwritten by almost every method, including the single-row lookups getClient, getProject
	 * and getTask. A caller that builds a filter and then calls one of those has to keep its own
	 * copy first.
	 */
	static private String where;
	static private String[] whereArgs;
	/**
	 * Reusable argument arrays, one per placeholder count. The array passed to a query must not be
	 * longer than its number of ? marks, because the Android SQLite layer rejects extra bind
	 * arguments. whereArgs5 serves as a scratch area that updateStatus and readTotal3 copy into
	 * the array of the right length.
	 */
	static private String[] whereArgs1 = new String[1];
	static private String[] whereArgs2 = new String[2];
	static private String[] whereArgs3 = new String[3];
	static private String[] whereArgs4 = new String[4];
	static private String[] whereArgs5 = new String[5];
	
	/**
	 * Text of the last unexpected exception from a write. A return of DB_ERROR_FULL or
	 * DB_ERROR_CONSTRAINT leaves it unchanged, and a later success does not reset it.
	 */
	public static String lastError = "";
	
	/**
	 * Return codes of the write methods, next to 0 for success and -1 for any other failure.
	 */
	public static final int DB_ERROR_CONSTRAINT = 1;
	public static final int DB_ERROR_FULL = 2;
	
	/**
	 * Opening the writable database here runs onCreate on a new file and then onOpen, so the
	 * schema and the column additions are in place before the first query.
	 */
	public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
		db = getWritableDatabase();
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every table keeps SQLite's implicit ROWID, which the insert methods set explicitly. The
		// unique indexes on the name columns make a duplicate name fail with
		// SQLiteConstraintException.
		db.execSQL("CREATE TABLE CLIENT (CLIENT TEXT,STATE INTEGER,RATE INTEGER,TIME_USED INTEGER,TIME_CREATED INTEGER,RECENT_PROJECT TEXT,RECENT_PROJECT2 TEXT,NOTE TEXT);");
		db.execSQL("CREATE UNIQUE INDEX CLIENT_PRI ON CLIENT (CLIENT);");
		// PROJECT and TASK rows point to their parents by CLIENT and PROJECT text. An empty CLIENT
		// or PROJECT marks a row that getProjects and getTasks offer across clients or projects.
		db.execSQL("CREATE TABLE PROJECT (CLIENT TEXT,PROJECT TEXT,STATE INTEGER,RATE INTEGER,RECENT_MILEAGE INTEGER,RECENT_TASK TEXT,NOTE TEXT);");
		db.execSQL("CREATE UNIQUE INDEX PROJECT_PRI ON PROJECT (CLIENT, PROJECT);");
		db.execSQL("CREATE TABLE TASK (CLIENT TEXT,PROJECT TEXT,TASK TEXT,STATE INTEGER,RATE INTEGER,RECENT_DISTANCE INTEGER,NOTE TEXT);");
		db.execSQL("CREATE UNIQUE INDEX TASK_PRI ON TASK (CLIENT, PROJECT, TASK);");
		// TIME holds one entry per row. The four indexes below cover the date ordering and the
		// client, project and task filters used by getTimes, getTotals and updateStatus.
		db.execSQL("CREATE TABLE TIME (CLIENT TEXT,PROJECT TEXT,TASK TEXT,NOTE TEXT,FROM_DATE INTEGER,FROM_TIME INTEGER,TO_TIME INTEGER,PAUSE INTEGER,MINUTES INTEGER,MLGE_START INTEGER,MLGE_STOP INTEGER,DISTANCE INTEGER,HOURS INTEGER,AMOUNT1 INTEGER,AMOUNT2 INTEGER,AMOUNT3 INTEGER,TYPE INTEGER,STATUS INTEGER);");
		db.execSQL("CREATE INDEX TIME_I00 ON TIME (FROM_DATE, FROM_TIME);");
		db.execSQL("CREATE INDEX TIME_I01 ON TIME (CLIENT, FROM_DATE);");
		db.execSQL("CREATE INDEX TIME_I02 ON TIME (CLIENT, PROJECT, FROM_DATE);");
		db.execSQL("CREATE INDEX TIME_I03 ON TIME (CLIENT, PROJECT, TASK, FROM_DATE);");

		Main.updateVersion = UPDATE_VERSION;
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Runs on every open and brings older files up to UPDATE_VERSION step by step. Each step
	 * raises Main.updateVersion before its ALTERs, so a failure is only logged and is not tried
	 * again while that value holds. Inside one step, if the first ALTER throws, for example
	 * because the column already exists, the second one in that block is skipped.
	 */
	@Override
	public void onOpen(SQLiteDatabase dbLocal) {
		
		if (Main.updateVersion < 4) {
			Main.updateVersion = 4;
			try {
				dbLocal.execSQL("ALTER TABLE CLIENT ADD COLUMN TIME_USED INTEGER DEFAULT 0");
				dbLocal.execSQL("ALTER TABLE CLIENT ADD COLUMN TIME_CREATED INTEGER DEFAULT 0");
			} catch (Throwable t) {
				Log.e("gbaHours", t.toString());
			}
		}

		if (Main.updateVersion < 5) {
			Main.updateVersion = 5;
			try {
				dbLocal.execSQL("ALTER TABLE PROJECT ADD COLUMN RATE INTEGER DEFAULT 0");
				dbLocal.execSQL("ALTER TABLE TASK ADD COLUMN RATE INTEGER DEFAULT 0");
			} catch (Throwable t) {
				Log.e("gbaHours", t.toString());
			}
		}
	}

	/**
	 * Inserts one client row inside its own transaction. A timeCreated of 0 is replaced by the
	 * current time in milliseconds, and that value is written back into dCurrent. A name that is
	 * already stored hits the CLIENT_PRI unique index, and the method returns DB_ERROR_CONSTRAINT.
	 * The finally block ends the transaction on every path, but the transaction is marked
	 * successful only after the insert.
	 */
	public int insertClient (DatClient dCurrent) {
		try {
			Main.sync.beginTransaction();
			if (dCurrent.timeCreated == 0) {
				Date today = new Date();
				dCurrent.timeCreated = today.getTime();
			}
			values.clear();
			// The row id comes from Main.sync.getRowid applied to the caller's rowid, not from
			// SQLite's automatic numbering.
			values.put("ROWID", Main.sync.getRowid(dCurrent.rowid));
			values.put("CLIENT", dCurrent.client);
			values.put("RECENT_PROJECT", dCurrent.recentProject);
			values.put("RECENT_PROJECT2", dCurrent.recentProject2);
			values.put("NOTE", dCurrent.note);
			values.put("RATE", dCurrent.rate);
			values.put("STATE", dCurrent.state);
			values.put("TIME_CREATED", dCurrent.timeCreated);
			values.put("TIME_USED", dCurrent.timeUsed);
			Main.sync.insertOrThrow("CLIENT", null, values);
			Main.sync.setTransactionSuccessful();
			return 0;
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable t) {
			lastError = t.toString();
			Log.e("gbaHours", t.toString());
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
	}
	
	/**
	 * The old row is read before the transaction, through the db handle, so that a rename can be
	 * detected. If no row has that rowid, dOld is null, the name comparison throws inside the try,
	 * and the method returns -1. TIME_CREATED is set to the current time on every update, so
	 * getClients with order 2 lists recently edited clients first.
	 */
	public int updateClient (DatClient dCurrent) {
		/* Read the old record to detect a changed CLIENT name */
		DatClient dOld = getClient(dCurrent.rowid);
		try {
			Main.sync.beginTransaction();
			// RECENT_PROJECT, RECENT_PROJECT2 and TIME_USED are not part of this update and keep
			// their stored values; insertTime maintains them.
			values.clear();
			values.put("CLIENT", dCurrent.client);
			values.put("NOTE", dCurrent.note);
			values.put("RATE", dCurrent.rate);
			values.put("STATE", dCurrent.state);
			Date today = new Date();
			values.put("TIME_CREATED", today.getTime());
			/* First update on ROWID in case the user has changed the CLIENT name */
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(dCurrent.rowid);
			try {
				Main.sync.update("CLIENT", values, where, whereArgs1);
			} catch (SQLiteConstraintException e) {
				/* CLIENT name already exists - remove */
				Main.sync.delete("CLIENT", where, whereArgs1);
			}
			/* Now we may need to update a changed CLIENT name */
			if (!dOld.client.equals(dCurrent.client)) {
				// The new name is copied to every PROJECT, TASK and TIME row that holds the old
				// one, inside the same transaction. If the new client already has a project or
				// task with the same name, the unique index throws, the outer catch returns
				// DB_ERROR_CONSTRAINT, and the transaction ends without being marked successful.
				values.clear();
				values.put("CLIENT", dCurrent.client);
				where = "CLIENT=?";
				whereArgs1[0] = dOld.client;
				Main.sync.update("PROJECT", values, where, whereArgs1);
				Main.sync.update("TASK", values, where, whereArgs1);
				Main.sync.update("TIME", values, where, whereArgs1);
			}
			Main.sync.setTransactionSuccessful();
			return 0;
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable t) {
			lastError = t.toString();
			Log.e("gbaHours", t.toString());
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
	}
	
	/**
	 * Deletes the client row by rowid, and its projects, tasks and time entries by the name in
	 * dCurrent.client, so that name must match the stored one for the child rows to go. Rows
	 * shared through an empty CLIENT are kept unless dCurrent.client itself is empty.
	 */
	public int deleteClient (DatClient dCurrent) {
		try {
			Main.sync.beginTransaction();
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(dCurrent.rowid);
			Main.sync.delete("CLIENT", where, whereArgs1);
			where = "CLIENT=?";
			whereArgs1[0] = dCurrent.client;
			Main.sync.delete("PROJECT", where, whereArgs1);
			Main.sync.delete("TASK", where, whereArgs1);
			Main.sync.delete("TIME", where, whereArgs1);
			Main.sync.setTransactionSuccessful();
			return 0;
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable t) {
			lastError = t.toString();
			Log.e("gbaHours", t.toString());
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
	}

	/**
	 * Follows the same pattern as insertClient. The pair (CLIENT, PROJECT) must be new, otherwise
	 * PROJECT_PRI makes the method return DB_ERROR_CONSTRAINT. A project stored with an empty
	 * client is offered for every client by getProjects and listed by getClassStrings.
	 */
	public int insertProject (DatProject dCurrent) {
		try {
			Main.sync.beginTransaction();
			values.clear();
			values.put("ROWID", Main.sync.getRowid(dCurrent.rowid));
			values.put("CLIENT", dCurrent.client);
			values.put("PROJECT", dCurrent.project);
			values.put("RECENT_TASK", dCurrent.recentTask);
			values.put("NOTE", dCurrent.note);
			values.put("STATE", dCurrent.state);
			values.put("RATE", dCurrent.rate);
			values.put("RECENT_MILEAGE", dCurrent.recentMileage);
			Main.sync.insertOrThrow("PROJECT", null, values);
			Main.sync.setTransactionSuccessful();
			return 0;
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable t) {
			lastError = t.toString();
			Log.e("gbaHours", t.toString());
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
	}

	/**
	 * Uses the same two stages as updateClient: first the row itself by rowid, then a change of
	 * client or project name carried over to the TASK and TIME rows stored under the old pair.
	 */
	public int updateProject (DatProject dCurrent) {
		/* Read the old record to detect changed CLIENT/PROJECT names */
		DatProject dOld = getProject(dCurrent.rowid);
		try {
			Main.sync.beginTransaction();
			values.clear();
			values.put("CLIENT", dCurrent.client);
			values.put("PROJECT", dCurrent.project);
			values.put("NOTE", dCurrent.note);
			values.put("STATE", dCurrent.state);
			values.put("RATE", dCurrent.rate);
			values.put("RECENT_MILEAGE", dCurrent.recentMileage);
			/* First update on ROWID in case the user has changed the CLIENT name */
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(dCurrent.rowid);
			try {
				Main.sync.update("PROJECT", values, where, whereArgs1);
			} catch (SQLiteConstraintException e) {
				/* CLIENT/PROJECT name already exists - remove */
				Main.sync.delete("PROJECT", where, whereArgs1);
			}
			/* Now we may need to update a changed CLIENT/PROJECT name */
			if (!dOld.client.equals(dCurrent.client) ||
				!dOld.project.equals(dCurrent.project)) {
				values.clear();
				values.put("CLIENT", dCurrent.client);
				values.put("PROJECT", dCurrent.project);
				where = "CLIENT=? AND PROJECT=?";
				whereArgs2[0] = dOld.client;
				whereArgs2[1] = dOld.project;
				Main.sync.update("TASK", values, where, whereArgs2);
				// TASK rows take the new client even when it is empty, but TIME rows then keep the
				// old client and take only the new project name. Example: project P of client C is
				// saved as P2 with an empty client; its tasks become ('', P2) while its time
				// entries become (C, P2).
				if (dCurrent.client.length() == 0) {
					values.put("CLIENT", dOld.client);
				}
				Main.sync.update("TIME", values, where, whereArgs2);
			}
			Main.sync.setTransactionSuccessful();
			return 0;
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable t) {
			lastError = t.toString();
			Log.e("gbaHours", t.toString());
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
	}		

	/**
	 * Removes the project row by rowid, and its tasks and time entries by the client and project
	 * names held in dCurrent.
	 */
	public int deleteProject (DatProject dCurrent) {
		try {
			Main.sync.beginTransaction();
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(dCurrent.rowid);
			Main.sync.delete("PROJECT", where, whereArgs1);
			where = "CLIENT=? AND PROJECT=?";
			whereArgs2[0] = dCurrent.client;
			whereArgs2[1] = dCurrent.project;
			Main.sync.delete("TASK", where, whereArgs2);
			Main.sync.delete("TIME", where, whereArgs2);
			Main.sync.setTransactionSuccessful();
			return 0;
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable t) {
			lastError = t.toString();
			Log.e("gbaHours", t.toString());
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
	}
	
	/**
	 * Follows the same pattern as insertProject. The triple (CLIENT, PROJECT, TASK) must be new
	 * under TASK_PRI, otherwise the method returns DB_ERROR_CONSTRAINT.
	 */
	public int insertTask (DatTask dCurrent) {
		try {
			Main.sync.beginTransaction();
			values.clear();
			values.put("ROWID", Main.sync.getRowid(dCurrent.rowid));
			values.put("CLIENT", dCurrent.client);
			values.put("PROJECT", dCurrent.project);
			values.put("TASK", dCurrent.task);
			values.put("NOTE", dCurrent.note);
			values.put("STATE", dCurrent.state);
			values.put("RATE", dCurrent.rate);
			values.put("RECENT_DISTANCE", dCurrent.recentDistance);
			Main.sync.insertOrThrow("TASK", null, values);
			Main.sync.setTransactionSuccessful();
			return 0;
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable t) {
			lastError = t.toString();
			Log.e("gbaHours", t.toString());
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
	}

	/**
	 * Updates the task row by rowid, then carries a rename over to the matching TIME rows only.
	 * Other TASK rows and PROJECT rows are not changed.
	 */
	public int updateTask (DatTask dCurrent) {
		/* Read the old record to detect changed CLIENT/PROJECT/TASK names */
		DatTask dOld = getTask(dCurrent.rowid);
		try {
			Main.sync.beginTransaction();
			values.clear();
			values.put("CLIENT", dCurrent.client);
			values.put("PROJECT", dCurrent.project);
			values.put("TASK", dCurrent.task);
			values.put("NOTE", dCurrent.note);
			values.put("STATE", dCurrent.state);
			values.put("RATE", dCurrent.rate);
			values.put("RECENT_DISTANCE", dCurrent.recentDistance);
			/* First update on ROWID in case the user has changed the CLIENT name */
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(dCurrent.rowid);
			try {
				Main.sync.update("TASK", values, where, whereArgs1);
			} catch (SQLiteConstraintException e) {
				/* CLIENT/PROJECT/TASK name already exists - remove */
				Main.sync.delete("TASK", where, whereArgs1);
			}
			/* Now we may need to update a changed CLIENT/PROJECT/TASK name */
			if (!dOld.client.equals(dCurrent.client) ||
				!dOld.project.equals(dCurrent.project) ||
				!dOld.task.equals(dCurrent.task)) {
				values.clear();
				// TIME rows keep the old client or project when the new one is empty, so the
				// entries stay under a named client and project while the task itself becomes
				// shared. Example: task T of (C, P) saved with an empty client and project gives
				// the task row ('', '', T) but time rows (C, P, T).
				values.put("CLIENT", (dCurrent.client.length() == 0 ? dOld.client : dCurrent.client));
				values.put("PROJECT", (dCurrent.project.length() == 0 ? dOld.project : dCurrent.project));
				values.put("TASK", dCurrent.task);
				where = "CLIENT=? AND PROJECT=? AND TASK=?";
				whereArgs3[0] = dOld.client;
				whereArgs3[1] = dOld.project;
				whereArgs3[2] = dOld.task;
				Main.sync.update("TIME", values, where, whereArgs3);
			}
			Main.sync.setTransactionSuccessful();
			return 0;
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable t) {
			lastError = t.toString();
			Log.e("gbaHours", t.toString());
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
	}		

	/**
	 * Removes the task row by rowid, and its time entries by the three names held in dCurrent.
	 */
	public int deleteTask (DatTask dCurrent) {
		try {
			Main.sync.beginTransaction();
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(dCurrent.rowid);
			Main.sync.delete("TASK", where, whereArgs1);
			where = "CLIENT=? AND PROJECT=? AND TASK=?";
			whereArgs3[0] = dCurrent.client;
			whereArgs3[1] = dCurrent.project;
			whereArgs3[2] = dCurrent.task;
			Main.sync.delete("TIME", where, whereArgs3);
			Main.sync.setTransactionSuccessful();
			return 0;
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable t) {
			lastError = t.toString();
			Log.e("gbaHours", t.toString());
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
	}
	
	/**
	 * Inserts one time entry. With noTransaction false it opens its own transaction, derives
	 * mileage or distance, adds the location to the note and refreshes the recent client, project
	 * and task data. With noTransaction true it writes the row as given, leaves the transaction to
	 * the caller and returns the same codes. These steps change dCurrent itself, so the caller
	 * sees the distance, mlgeStop and note that were stored.
	 */
	public int insertTime (DatTime dCurrent, boolean noTransaction) {
		long saveDistance;
		
		// Keeps the distance as the caller entered it, before a mileage difference may replace it.
		// This value drives the mlgeStop derivation and RECENT_DISTANCE.
		saveDistance = dCurrent.distance;
		
		if (!noTransaction) {
			
			/* If both start and stop mileage are provided, overwrite the calculated DISTANCE */
			if (dCurrent.mlgeStop > dCurrent.mlgeStart && dCurrent.mlgeStart > 0) {
				// Mileage and distance are integers with different numbers of implied decimals, so
				// the difference is scaled by a power of ten. Example: with decimalsMileage 1 and
				// decimalsDistance 2, start 1234 and stop 1290 give 56, and 56 times 10 is 560.
				// With the decimals the other way round the loop divides instead and truncates: 56
				// / 10 = 5.
				dCurrent.distance = dCurrent.mlgeStop - dCurrent.mlgeStart;
				for (int i = Main.decimalsDistance - Main.decimalsMileage; i > 0; i--) {
					dCurrent.distance *= 10;
				}
				for (int i = Main.decimalsDistance - Main.decimalsMileage; i < 0; i++) {
					dCurrent.distance /= 10;
				}
			}

			// Derives the end reading from the start reading plus the entered distance, scaled the
			// opposite way. With the same decimals, 560 / 10 = 56, so mlgeStop = 1234 + 56 = 1290.
			// This block and the previous one never both apply: that one needs mlgeStop above a
			// positive mlgeStart, and this one needs mlgeStop of 0 and a fromTime that differs
			// from toTime.
			if (dCurrent.mlgeStop == 0 && dCurrent.mlgeStart > 0 && saveDistance > 0 && dCurrent.fromTime != dCurrent.toTime) {
				long distance = saveDistance;
				for (int i = Main.decimalsMileage - Main.decimalsDistance; i > 0; i--) {
					distance *= 10;
				}
				for (int i = Main.decimalsMileage - Main.decimalsDistance; i < 0; i++) {
					distance /= 10;
				}
				dCurrent.mlgeStop = dCurrent.mlgeStart + distance;
			}
			
			// The text from Main.getLocation is added on its own line after any existing note. A
			// null result adds nothing.
			if (Main.storeLocation) {
				String geoName = Main.getLocation();
				if (geoName != null) {
					if (dCurrent.note.length() > 0) {
						dCurrent.note += "\n";
					}
					dCurrent.note += geoName;
				}
			}
		}

		try {
			if (!noTransaction) {
				Main.sync.beginTransaction();
			}
			values.clear();
			// All columns are written explicitly, so a TIME table still missing a column added by
			// onOpen makes this insert throw, which the RETRY path below can recover from.
			values.put("ROWID", Main.sync.getRowid(dCurrent.rowid));
			values.put("CLIENT", dCurrent.client);
			values.put("PROJECT", dCurrent.project);
			values.put("TASK", dCurrent.task);
			values.put("NOTE", dCurrent.note);
			values.put("FROM_DATE", dCurrent.fromDate);
			values.put("FROM_TIME", dCurrent.fromTime);
			values.put("TO_TIME", dCurrent.toTime);
			values.put("PAUSE", dCurrent.pause);
			values.put("TYPE", dCurrent.type);
			values.put("STATUS", dCurrent.status);
			values.put("MINUTES", dCurrent.minutes);
			values.put("HOURS", dCurrent.hours);
			values.put("DISTANCE", dCurrent.distance);
			values.put("AMOUNT1", dCurrent.amount1);
			values.put("AMOUNT2", dCurrent.amount2);
			values.put("AMOUNT3", dCurrent.amount3);
			values.put("MLGE_START", dCurrent.mlgeStart);
			values.put("MLGE_STOP", dCurrent.mlgeStop);
			Main.sync.insertOrThrow("TIME", null, values);
			/* Update RECENT_TASK */
			if (!noTransaction) {
				values.clear();
				values.put("RECENT_TASK", dCurrent.task);
				where = "CLIENT=? AND PROJECT=?";
				whereArgs2[0] = dCurrent.client;
				whereArgs2[1] = dCurrent.project;
				Main.sync.update("PROJECT", values, where, whereArgs2);
				/* Update the time */
				values.clear();
				// TIME_USED drives the order 1 sort in getClients. It is prepared for every type
				// but written only in the two branches below.
				Date today = new Date();
				values.put("TIME_USED", today.getTime());
				where = "CLIENT=?";
				whereArgs1[0] = dCurrent.client;
				// Only work and travel entries update the CLIENT row. Each of the two types keeps
				// its own recent project column and its own set of Main recent values, which serve
				// as defaults for the next entry of that type.
				if (dCurrent.type == DatTime.TYPE_WORK) {
					values.put("RECENT_PROJECT", dCurrent.project);
					Main.sync.update("CLIENT", values, where, whereArgs1);
					Main.recentClient = dCurrent.client; Main.recentProject = dCurrent.project; Main.recentTask = dCurrent.task; Main.recentPause = dCurrent.pause; Main.recentHours = dCurrent.hours; Main.recentBillableWork = dCurrent.status; 
				}
				else if (dCurrent.type == DatTime.TYPE_TRAVEL) {
					values.put("RECENT_PROJECT2", dCurrent.project);
					Main.sync.update("CLIENT", values, where, whereArgs1);
					Main.recentClient2 = dCurrent.client; Main.recentProject2 = dCurrent.project; Main.recentTask2 = dCurrent.task; Main.recentPause2 = dCurrent.pause; Main.recentHours2 = dCurrent.hours; Main.recentBillableTravel = dCurrent.status;
					// Main.recentMileage2 moves on only when an end reading is known.
					if (dCurrent.mlgeStop > 0) {
						Main.recentMileage2 = dCurrent.mlgeStop;
					}
					if (saveDistance > 0) {
						/* Copy the distance just entered to the most recent task */
						values.clear();
						values.put("RECENT_DISTANCE", saveDistance);
						where = "CLIENT=? AND PROJECT=? AND TASK=?";
						whereArgs3[0] = dCurrent.client;
						whereArgs3[1] = dCurrent.project;
						whereArgs3[2] = dCurrent.task;
						Main.sync.update("TASK", values, where, whereArgs3);
					}
					// A known end reading becomes the project's RECENT_MILEAGE, which later
					// entries for that project can start from.
					if (dCurrent.mlgeStop != 0) {
						values.clear();
						values.put("RECENT_MILEAGE", dCurrent.mlgeStop);
						where = "CLIENT=? AND PROJECT=?";
						whereArgs2[0] = dCurrent.client;
						whereArgs2[1] = dCurrent.project;
						Main.sync.update("PROJECT", values, where, whereArgs2);
					}
				}
			}
			// With noTransaction true the caller owns the transaction, so success is not signalled
			// here and the finally block does not end it.
			if (!noTransaction) {
				Main.sync.setTransactionSuccessful();
			}
			return 0;
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable t) {
			lastError = t.toString();
			Log.e("gbaHours", t.toString());
			/* If 'save' failed because column does not exist, just try again */
			if (dCurrent.note.contains("RETRY")) {
				// A note containing RETRY makes a failed insert rerun the column additions from
				// scratch and then repeat the insert as a full transaction. A transaction of its
				// own is ended first, and not again in finally, so the retry starts its own.
				// Clearing the note keeps the retried call from coming back here on the same text.
				if (!noTransaction) Main.sync.endTransaction();
				noTransaction = true;
				Main.updateVersion = 0;
				dCurrent.note = "";
				onOpen(db);
				return insertTime(dCurrent, false);
			}
			return -1;
		} finally {
			if (!noTransaction) {
				Main.sync.endTransaction();
			}
		}
	}
	
	/**
	 * Deletes one entry by rowid. The recent values kept in CLIENT, PROJECT, TASK and Main are not
	 * changed.
	 */
	public int deleteTime (long id) {
		try {
			Main.sync.beginTransaction();
			/* Delete from TIME table */
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(id);
			Main.sync.delete("TIME", where, whereArgs1);
			Main.sync.setTransactionSuccessful();
			return 0;
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable t) {
			lastError = t.toString();
			Log.e("gbaHours", t.toString());
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
	}
	
	/**
	 * Applies the same mileage and distance derivation as insertTime, here using the distance
	 * currently held in dCurrent, then saves through updateTime(dCurrent, false) with the location
	 * and recent-value updates switched on. As in insertTime, at most one of the two blocks
	 * applies.
	 */
	public int updateTime (DatTime dCurrent) {
		/* If both start and stop mileage are provided, overwrite the calculated DISTANCE */
		if (dCurrent.mlgeStop > dCurrent.mlgeStart && dCurrent.mlgeStart > 0) {
			dCurrent.distance = dCurrent.mlgeStop - dCurrent.mlgeStart;
			for (int i = Main.decimalsDistance - Main.decimalsMileage; i > 0; i--) {
				dCurrent.distance *= 10;
			}
			for (int i = Main.decimalsDistance - Main.decimalsMileage; i < 0; i++) {
				dCurrent.distance /= 10;
			}
		}

		if (dCurrent.mlgeStop == 0 && dCurrent.mlgeStart > 0 && dCurrent.distance > 0 && dCurrent.fromTime != dCurrent.toTime) {
			long distance = dCurrent.distance;
			for (int i = Main.decimalsMileage - Main.decimalsDistance; i > 0; i--) {
				distance *= 10;
			}
			for (int i = Main.decimalsMileage - Main.decimalsDistance; i < 0; i++) {
				distance /= 10;
			}
			dCurrent.mlgeStop = dCurrent.mlgeStart + distance;
		}

		return updateTime(dCurrent, false);
	}
		
	/**
	 * Rewrites every column of the entry with this rowid, always in a transaction of its own.
	 * noTransaction does not change that; it only switches off the location note and the travel
	 * updates of RECENT_DISTANCE and RECENT_MILEAGE. TIME_USED, the recent project and task
	 * columns, and the Main recent values other than recentMileage2 are not touched here.
	 */
	public int updateTime (DatTime dCurrent, boolean noTransaction) {
		
		if (!noTransaction) {
			if (Main.storeLocation) {
				String geoName = Main.getLocation();
				if (geoName != null) {
					// The location is appended only if the note does not already contain it and
					// holds fewer than two "GEO " markers. geoPos stays below 0 when there is no
					// marker or only one.
					if (dCurrent.note.indexOf(geoName) < 0) {
						int geoPos = dCurrent.note.indexOf("GEO ");
						if (geoPos >= 0) {
							geoPos = dCurrent.note.indexOf("GEO ", geoPos + 4);
						}
						if (geoPos < 0) {					
							if (dCurrent.note.length() > 0) {
								dCurrent.note += "\n";
							}
							dCurrent.note += geoName;
						}
					}
				}
			}
		}

		try {
			Main.sync.beginTransaction();
			values.clear();
			values.put("CLIENT", dCurrent.client);
			values.put("PROJECT", dCurrent.project);
			values.put("TASK", dCurrent.task);
			values.put("NOTE", dCurrent.note);
			values.put("FROM_DATE", dCurrent.fromDate);
			values.put("FROM_TIME", dCurrent.fromTime);
			values.put("TO_TIME", dCurrent.toTime);
			values.put("PAUSE", dCurrent.pause);
			values.put("TYPE", dCurrent.type);
			values.put("STATUS", dCurrent.status);
			values.put("MINUTES", dCurrent.minutes);
			values.put("HOURS", dCurrent.hours);
			values.put("DISTANCE", dCurrent.distance);
			values.put("AMOUNT1", dCurrent.amount1);
			values.put("AMOUNT2", dCurrent.amount2);
			values.put("AMOUNT3", dCurrent.amount3);
			values.put("MLGE_START", dCurrent.mlgeStart);
			values.put("MLGE_STOP", dCurrent.mlgeStop);
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(dCurrent.rowid);
			Main.sync.update("TIME", values, where, whereArgs1);
			/* Update RECENT_DISTANCE, RECENT_MILEAGE */
			if (!noTransaction && dCurrent.type == DatTime.TYPE_TRAVEL) {
				if (dCurrent.distance > 0) {
					/* Copy the distance just entered to the most recent task */
					values.clear();
					values.put("RECENT_DISTANCE", dCurrent.distance);
					where = "CLIENT=? AND PROJECT=? AND TASK=?";
					whereArgs3[0] = dCurrent.client;
					whereArgs3[1] = dCurrent.project;
					whereArgs3[2] = dCurrent.task;
					Main.sync.update("TASK", values, where, whereArgs3);
				}
				// RECENT_MILEAGE is rewritten only when the end reading differs from
				// Main.recentMileage2, which then moves to it, so saving an entry again with the
				// same end reading causes no extra update.
				if (dCurrent.mlgeStop != Main.recentMileage2 && dCurrent.mlgeStop > 0) {
					Main.recentMileage2 = dCurrent.mlgeStop;
					values.clear();
					values.put("RECENT_MILEAGE", dCurrent.mlgeStop);
					where = "CLIENT=? AND PROJECT=?";
					whereArgs2[0] = dCurrent.client;
					whereArgs2[1] = dCurrent.project;
					Main.sync.update("PROJECT", values, where, whereArgs2);
				}
			}
			Main.sync.setTransactionSuccessful();
			return 0;
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable t) {
			lastError = t.toString();
			Log.e("gbaHours", t.toString());
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
	}		

	/**
	 * order 1 sorts by most recent use (TIME_USED, set by insertTime), order 2 by most recent
	 * creation or edit (TIME_CREATED), and any other value by name. STATE 1 marks an inactive
	 * client, which is left out unless getInactive is true. A failure is logged, and whatever rows
	 * were read before it are returned.
	 */
	public Vector<DatClient> getClients (boolean getInactive, int order)
	{
		DatClient element;
		Vector<DatClient> vReturn = new Vector<DatClient>();
		Cursor cursor = null;

		String columns[] = {"CLIENT", "RECENT_PROJECT", "RECENT_PROJECT2", "NOTE", "STATE", "RATE", "TIME_CREATED", "TIME_USED", "ROWID"};
		where = null;
		String orderby = "CLIENT";
				
		switch (order) {
		case 1:
			orderby = "TIME_USED DESC, CLIENT";
			break;
		case 2:
			orderby = "TIME_CREATED DESC, CLIENT";
			break;
		}
		
		if (!getInactive) {
			where = "STATE<>1";
		}
		
		try {
			cursor = db.query("CLIENT", columns, where, null, null, null, orderby);
			if (cursor.moveToFirst()) {
				do {
					element = new DatClient();
					element.client = cursor.getString(0);
					element.recentProject = cursor.getString(1);
					element.recentProject2 = cursor.getString(2);
					element.note = cursor.getString(3);
					element.state = cursor.getInt(4);
					element.rate = cursor.getInt(5);
					element.timeCreated = cursor.getLong(6);
					element.timeUsed = cursor.getLong(7);
					element.rowid = cursor.getLong(8);
					vReturn.add(element);
            	} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable t) {
			Log.e("gbaHours", t.toString());
		}
		
		return vReturn;
	}
	
	/**
	 * Lists, sorted by name, the projects stored without a client, which are the ones getProjects
	 * offers to every client. With addEmpty a blank entry comes first.
	 */
	public Vector<String> getClassStrings (boolean addEmpty)
	{
		Vector<String> vReturn = new Vector<String>();
		
		Cursor cursor = null;
		String columns[] = {"PROJECT"};
		if (addEmpty) {
			vReturn.add("");
		}
		try {
			cursor = db.query("PROJECT", columns, "CLIENT=''", null, null, null, "PROJECT");
			if (cursor.moveToFirst()) {
				do {
					vReturn.add(cursor.getString(0));
            	} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable t) {
			Log.e("gbaHours", t.toString());
		}
		return vReturn;
	}

	/**
	 * Lists all client names, inactive ones included, sorted by name. With addEmpty a blank entry
	 * comes first.
	 */
	public Vector<String> getClientStrings (boolean addEmpty)
	{
		Vector<String> vReturn = new Vector<String>();
		
		Cursor cursor = null;
		String columns[] = {"CLIENT"};
		if (addEmpty) {
			vReturn.add("");
		}
		try {
			cursor = db.query("CLIENT", columns, null, null, null, null, "CLIENT");
			if (cursor.moveToFirst()) {
				do {
					vReturn.add(cursor.getString(0));
            	} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable t) {
			Log.e("gbaHours", t.toString());
		}
			
		return vReturn;
	}

	/**
	 * Returns null when no row has this rowid or the query fails. TIME_CREATED and TIME_USED are
	 * not read, so those fields of the result are not filled.
	 */
	public DatClient getClient (long rowid)
	{
		DatClient dReturn = null;
		Cursor cursor = null;
    	String columns[] = {"CLIENT", "RECENT_PROJECT", "RECENT_PROJECT2", "NOTE", "RATE", "STATE"};
    	try {
        	cursor = db.query("CLIENT", columns, "ROWID="+String.valueOf(rowid), null, null, null, null);
        	if (cursor.moveToFirst()) {
        		dReturn = new DatClient();
        		dReturn.client = cursor.getString(0);
        		dReturn.recentProject = cursor.getString(1);
        		dReturn.recentProject2 = cursor.getString(2);
        		dReturn.note = cursor.getString(3);
        		dReturn.rate = cursor.getInt(4);
        		dReturn.state = cursor.getInt(5);
        		dReturn.rowid = rowid;
        	}
        	cursor.close();
        } catch (Throwable t) {
        	Log.e("gbaHours", t.toString());
        }
        return dReturn;
	}

 	/**
 	 * Looks up a client by exact name, which SQLite compares case-sensitively for plain TEXT. The
 	 * result takes its rowid from the table and is null when the name is absent. The method
 	 * overwrites the shared where and whereArgs1.
 	 */
 	public DatClient getClient (String client)
	{
		DatClient dReturn = null;
		Cursor cursor = null;
    	String columns[] = {"RECENT_PROJECT", "RECENT_PROJECT2", "NOTE", "STATE", "RATE", "ROWID"};
    	try {
    		where = "CLIENT=?";
    		whereArgs1[0] = client;
        	cursor = db.query("CLIENT", columns, where, whereArgs1, null, null, null);
        	if (cursor.moveToFirst()) {
        		dReturn = new DatClient();
        		dReturn.client = client;
        		dReturn.recentProject = cursor.getString(0);
        		dReturn.recentProject2 = cursor.getString(1);
        		dReturn.note = cursor.getString(2);
        		dReturn.state = cursor.getInt(3);
        		dReturn.rate = cursor.getInt(4);
        		dReturn.rowid = cursor.getLong(5);
        	}
        	cursor.close();
        } catch (Throwable t) {
        	Log.e("gbaHours", t.toString());
        }
        return dReturn;
	}

	/**
	 * Returns the client's own projects plus the shared ones with an empty CLIENT, sorted by
	 * project name. The OR stays in parentheses so that the STATE<>1 filter, which drops inactive
	 * rows, applies to both kinds. With client '' only shared projects come back.
	 */
	public Vector<DatProject> getProjects (String client, boolean getInactive) {

    	Vector<DatProject> vReturn = new Vector<DatProject>();
    	DatProject element;
    	Cursor cursor = null;
    	
    	String columns[] = {"CLIENT", "PROJECT", "RECENT_TASK", "RECENT_MILEAGE", "NOTE", "STATE", "RATE", "ROWID"};
    	where = "(CLIENT=? OR CLIENT='')";
    	whereArgs1[0] = client;
    	if (!getInactive) {
    		where += " AND STATE<>1";
    	}
   	
    	try {
        	cursor = db.query("PROJECT", columns, where, whereArgs1, null, null, "PROJECT");
        	if (cursor.moveToFirst()) {
        		do {
        			element = new DatProject();
        			element.client = cursor.getString(0);
        			element.project = cursor.getString(1);
        			element.recentTask = cursor.getString(2);
        			element.recentMileage = cursor.getLong(3);
        			element.note = cursor.getString(4);
        			element.state = cursor.getInt(5);
        			element.rate = cursor.getInt(6);
        			element.rowid = cursor.getLong(7);
        			vReturn.add(element);
        		} while (cursor.moveToNext());
        	}
        	cursor.close();
        } catch (Throwable t) {
        	Log.e("gbaHours", t.toString());
        }
    	
    	return vReturn; 
	}
	
	/**
	 * Matches both names exactly, so a shared project is found only when client is ''. getTotals
	 * tries that form as a fallback.
	 */
	public DatProject getProject (String client, String project) {

    	DatProject dReturn = null;
    	Cursor cursor = null;
    	
    	String columns[] = {"RECENT_TASK", "RECENT_MILEAGE", "NOTE", "STATE", "RATE", "ROWID"};
    	where = "CLIENT=? AND PROJECT=?";
    	whereArgs2[0] = client;
    	whereArgs2[1] = project;
		try {
			cursor = db.query("PROJECT", columns, where, whereArgs2, null, null, null);
			if (cursor.moveToFirst()) {
    			dReturn = new DatProject();
    			dReturn.client = client;
    			dReturn.project = project;
    			dReturn.recentTask = cursor.getString(0);
    			dReturn.recentMileage = cursor.getLong(1);
    			dReturn.note = cursor.getString(2);
    			dReturn.state = cursor.getInt(3);
    			dReturn.rate = cursor.getInt(4);
    			dReturn.rowid = cursor.getLong(5);
    		}
			cursor.close();
		} catch (Throwable t) {
			Log.e("gbaHours", t.toString());
		}	
		return dReturn;
	}
	
	/**
	 * Looks up a project by rowid and returns null when no row has it, as the other single-row
	 * getters do.
	 */
	public DatProject getProject (long rowid) {

    	DatProject dReturn = null;
    	Cursor cursor = null;
    	
    	String columns[] = {"CLIENT", "PROJECT", "RECENT_TASK", "RECENT_MILEAGE", "NOTE", "STATE", "RATE"};
		try {
			cursor = db.query("PROJECT", columns, "ROWID="+String.valueOf(rowid), null, null, null, null);
			if (cursor.moveToFirst()) {
    			dReturn = new DatProject();
    			dReturn.client = cursor.getString(0);
    			dReturn.project = cursor.getString(1);
    			dReturn.recentTask = cursor.getString(2);
    			dReturn.recentMileage = cursor.getLong(3);
    			dReturn.note = cursor.getString(4);
    			dReturn.state = cursor.getInt(5);
    			dReturn.rate = cursor.getInt(6);
    			dReturn.rowid = rowid;
    		}
			cursor.close();
		} catch (Throwable t) {
			Log.e("gbaHours", t.toString());
		}	
		return dReturn;
	}
	
	/**
	 * AND binds tighter than OR, so the filter reads (CLIENT=? AND PROJECT=?) OR (CLIENT='' AND
	 * (PROJECT=? OR PROJECT='')). Example for client C and project P: the result holds the tasks
	 * of (C, P), shared tasks under project P, and tasks with neither client nor project, but not
	 * a task of (C, ''). The outer parentheses let the STATE<>1 filter cover all three kinds, and
	 * project is bound twice, hence whereArgs3.
	 */
	public Vector<DatTask> getTasks (String client, String project, boolean getInactive) {

    	Vector<DatTask> vReturn = new Vector<DatTask>();
    	DatTask element;
    	Cursor cursor = null;
    	
    	String columns[] = {"CLIENT", "PROJECT", "TASK", "NOTE", "STATE", "RATE", "RECENT_DISTANCE", "ROWID"};
    	where = "(CLIENT=? AND PROJECT=? OR CLIENT='' AND (PROJECT=? OR PROJECT=''))";
    	whereArgs3[0] = client;
    	whereArgs3[1] = project;
    	whereArgs3[2] = project;
    	if (!getInactive) {
    		where += " AND STATE<>1";
    	}
		try {
			cursor = db.query("TASK", columns, where, whereArgs3, null, null, "TASK");
			if (cursor.moveToFirst()) {
    			do {
    				element = new DatTask();
    				element.client = cursor.getString(0);
    				element.project = cursor.getString(1);
    				element.task = cursor.getString(2);
    				element.note = cursor.getString(3);
    				element.state = cursor.getInt(4);
    				element.rate = cursor.getInt(5);
    				element.recentDistance = cursor.getLong(6);
    				element.rowid = cursor.getLong(7);
    				vReturn.add(element);
    			} while (cursor.moveToNext());
    		}
			cursor.close();
		} catch (Throwable t) {
			Log.e("gbaHours", t.toString());
		}	
		return vReturn; 
	}

	public DatTask getTask (long rowid) {

    	DatTask dReturn = null;
    	Cursor cursor = null;
    	
    	String columns[] = {"CLIENT", "PROJECT", "TASK", "NOTE", "STATE", "RATE", "RECENT_DISTANCE"};
		try {
			cursor = db.query("TASK", columns, "ROWID="+String.valueOf(rowid), null, null, null, null);
			if (cursor.moveToFirst()) {
    			dReturn = new DatTask();
    			dReturn.client = cursor.getString(0);
    			dReturn.project = cursor.getString(1);
    			dReturn.task = cursor.getString(2);
    			dReturn.note = cursor.getString(3);
    			dReturn.state = cursor.getInt(4);
    			dReturn.rate = cursor.getInt(5);
    			dReturn.recentDistance = cursor.getLong(6);
    			dReturn.rowid = rowid;
    		}
			cursor.close();
		} catch (Throwable t) {
			Log.e("gbaHours", t.toString());
		}	
		return dReturn;
    }

	/**
	 * Matches all three names exactly. getTotals calls it again with '' for the client, then for
	 * the project as well, to reach shared tasks.
	 */
	public DatTask getTask (String client, String project, String task) {
		
    	DatTask dReturn = null;
    	Cursor cursor = null;
    	
    	String columns[] = {"NOTE", "STATE", "RATE", "RECENT_DISTANCE", "ROWID"};
    	where = "CLIENT=? AND PROJECT=? AND TASK=?";
    	whereArgs3[0] = client;
    	whereArgs3[1] = project;
    	whereArgs3[2] = task;
		try {
			cursor = db.query("TASK", columns, where, whereArgs3, null, null, null);
			if (cursor.moveToFirst()) {
    			dReturn = new DatTask();
    			dReturn.client = client;
    			dReturn.project = project;
    			dReturn.task = task;
    			dReturn.note = cursor.getString(0);
    			dReturn.state = cursor.getInt(1);
    			dReturn.rate = cursor.getInt(2);
    			dReturn.recentDistance = cursor.getLong(3);
    			dReturn.rowid = cursor.getLong(4);
    		}
			cursor.close();
		} catch (Throwable t) {
			Log.e("gbaHours", t.toString());
		}	
		return dReturn;
	}

	/**
	 * client, project and task narrow the filter only in that order: project is ignored when
	 * client is null, and task when project is null. dateTo above 0 adds an inclusive FROM_DATE
	 * range, and status above 0 selects STATUS = status - 1, so status 0 means any and status 1
	 * means STATUS 0. With no filter at all, where stays empty and the query has no WHERE clause.
	 * Rows come oldest first, by date and then start time.
	 */
	public Vector<DatTime> getTimes (String client, String project, String task, int dateFrom, int dateTo, int status, boolean merge) {

		DatTime dCurrent;
    	Vector<DatTime> vReturn = new Vector<DatTime>();
    	Cursor cursor = null;
 
    	String columns[] = {"CLIENT", "PROJECT", "TASK", "NOTE", "FROM_DATE", "FROM_TIME", "TO_TIME", "PAUSE", "TYPE",
    			"HOURS", "DISTANCE", "AMOUNT1", "AMOUNT2", "AMOUNT3", "MLGE_START", "MLGE_STOP", "STATUS", "MINUTES", "ROWID"};
    	where = "";
    	whereArgs = null;
    	String and = "";
    	if (client != null) {
    		where = "CLIENT=?";
    		whereArgs = whereArgs1;
    		whereArgs1[0] = client;
    		and = " AND ";
    		if (project != null) {
    			where = where + " AND PROJECT=?";
    			whereArgs = whereArgs2;
    			whereArgs2[0] = client;
    			whereArgs2[1] = project;
    			if (task != null) {
    				where = where + " AND TASK=?";
    				whereArgs = whereArgs3;
    				whereArgs3[0] = client;
    				whereArgs3[1] = project;
    				whereArgs3[2] = task;
    			}    			
    		}
    			
    	}
		if (dateTo > 0) {
			where = where + and + "FROM_DATE BETWEEN " + dateFrom + " AND " + dateTo;
			and = " AND ";
		}
		if (status > 0) {
			where = where + and + "STATUS=" + String.valueOf(status - 1);
		}
		
		try {
			cursor = db.query("TIME", columns, where, whereArgs, null, null, "FROM_DATE, FROM_TIME");
			if (cursor.moveToFirst()) {
				/* Write subtotals per day to the first item of each day */
				DatTime lastFirstitem = null;
				do {
					dCurrent = new DatTime();
					dCurrent.client = cursor.getString(0);
					dCurrent.project = cursor.getString(1);
					dCurrent.task = cursor.getString(2);
					dCurrent.note = cursor.getString(3);
					dCurrent.fromDate = cursor.getInt(4);
					dCurrent.fromTime = cursor.getInt(5);
					dCurrent.toTime = cursor.getInt(6);
					dCurrent.pause = cursor.getInt(7);
					dCurrent.type = cursor.getInt(8);
					dCurrent.hours = cursor.getInt(9);
					dCurrent.distance = cursor.getLong(10);
					dCurrent.amount1 = cursor.getLong(11);
					dCurrent.amount2 = cursor.getLong(12);
					dCurrent.amount3 = cursor.getLong(13);
					dCurrent.mlgeStart = cursor.getLong(14);
					dCurrent.mlgeStop = cursor.getLong(15);
					dCurrent.status = cursor.getInt(16);
					dCurrent.minutes = cursor.getInt(17);
					dCurrent.rowid = cursor.getLong(18);
					vReturn.add(dCurrent);
			        // The first row of each date collects the day's minutes, travel into total2
			        // and everything else into total. Example: work 60, travel 30 and work 45 on
			        // one day give that day's first row total 105 and total2 30.
			        if (lastFirstitem == null || dCurrent.fromDate != lastFirstitem.fromDate) {
			        	lastFirstitem = dCurrent;
			        	lastFirstitem.total = 0;
			        	lastFirstitem.total2 = 0;
			        	lastFirstitem.noTotalItem = false;
			        }
			        if (dCurrent.type == DatTime.TYPE_TRAVEL) {
			        	lastFirstitem.total2 += dCurrent.minutes;
			        }
			        else {
			        	lastFirstitem.total += dCurrent.minutes;
			        }
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable t) {
			Log.e("gbaHours", t.toString());
    	}

        /* Merge items of the same day with the same CLIENT, PROJECT and TASK */
		if (merge) {
			// Within one date, each row is folded into the earlier row of that day with the same
			// client, project and task. Its minutes and hours are added, its toTime is taken over
			// and its note appended, then it is removed, and i steps back so the row that moves
			// into its place is not skipped. The first row of a day has no earlier row to match,
			// so it is never removed and the subtotals written above stay in the list.
			DatTime dCurrent2;
			int currentDate = 0;
			int firstItem = -1;
			for (int i = 0; i < vReturn.size(); i++) {		        
				dCurrent = vReturn.elementAt(i);
				if (dCurrent.fromDate != currentDate) {
					currentDate = dCurrent.fromDate;
					firstItem = i;
				}
				for (int ii = i - 1; ii >= firstItem; ii--) {
					dCurrent2 = vReturn.elementAt(ii);
					if (dCurrent2.client.equals(dCurrent.client) && dCurrent2.project.equals(dCurrent.project) && dCurrent2.task.equals(dCurrent.task)) {
		    			dCurrent2.minutes += dCurrent.minutes;
		    			dCurrent2.hours += dCurrent.hours;
		    			dCurrent2.toTime = dCurrent.toTime;
		    			if (dCurrent.note.length() > 0) {
		    				if (dCurrent2.note.length() > 0) {
		    					dCurrent2.note += "\n";
		    				}
		    				dCurrent2.note += dCurrent.note;
		    			}
		    			vReturn.remove(i);
		    			i--;
		    			break;
        			}
				}
			}
		}
        
        return vReturn;
	}
	
	/**
	 * Returns the newest entry overall. getTimes(1) returns the newest day in descending start
	 * time order, so its first element has the latest start on that day. An empty table gives
	 * null.
	 */
	public DatTime getTime () {
		Vector<DatTime> list = getTimes(1);
		if (list.size() == 0) {
			return null;
		}
		else {
			return list.firstElement();
		}
	}
	
	/**
	 * Returns the newest entries first, by date and start time descending, with the same day
	 * subtotals as the filtered getTimes. Here the first row of each day is that day's latest
	 * entry.
	 */
	public Vector<DatTime> getTimes (int items) {

		DatTime dCurrent;
    	Vector<DatTime> vReturn = new Vector<DatTime>();
    	Cursor cursor = null;
 
    	String columns[] = {"CLIENT", "PROJECT", "TASK", "NOTE", "FROM_DATE", "FROM_TIME", "TO_TIME", "PAUSE", "TYPE",
    			"HOURS", "DISTANCE", "AMOUNT1", "AMOUNT2", "AMOUNT3", "MLGE_START", "MLGE_STOP", "STATUS", "MINUTES", "ROWID"};
    		
		try {
			cursor = db.query("TIME", columns, null, null, null, null, "FROM_DATE DESC, FROM_TIME DESC", String.valueOf(items*10));
			// Here items counts days, not rows. Each new FROM_DATE uses up one, and the first row
			// of a further day breaks the loop once items has reached 0. So items=1 returns the
			// rows of the newest day, and items=3 every row of the three newest days. At most
			// items*10 rows are read.
			if (cursor.moveToFirst()) {
				/* Write subtotals per day to the first item of each day */
				DatTime lastFirstitem = null;
				do {
					// items must be at least 1. With 0 or less, the first row reaches this test
					// while lastFirstitem is still null; the exception is caught and an empty list
					// is returned.
					if (items <= 0 && cursor.getInt(4) != lastFirstitem.fromDate) {
						break;
					}
					dCurrent = new DatTime();
					dCurrent.client = cursor.getString(0);
					dCurrent.project = cursor.getString(1);
					dCurrent.task = cursor.getString(2);
					dCurrent.note = cursor.getString(3);
					dCurrent.fromDate = cursor.getInt(4);
					dCurrent.fromTime = cursor.getInt(5);
					dCurrent.toTime = cursor.getInt(6);
					dCurrent.pause = cursor.getInt(7);
					dCurrent.type = cursor.getInt(8);
					dCurrent.hours = cursor.getInt(9);
					dCurrent.distance = cursor.getLong(10);
					dCurrent.amount1 = cursor.getLong(11);
					dCurrent.amount2 = cursor.getLong(12);
					dCurrent.amount3 = cursor.getLong(13);
					dCurrent.mlgeStart = cursor.getLong(14);
					dCurrent.mlgeStop = cursor.getLong(15);
					dCurrent.status = cursor.getInt(16);
					dCurrent.minutes = cursor.getInt(17);
					dCurrent.rowid = cursor.getLong(18);
					vReturn.add(dCurrent);
			        if (lastFirstitem == null || dCurrent.fromDate != lastFirstitem.fromDate) {
			        	lastFirstitem = dCurrent;
			        	lastFirstitem.total = 0;
			        	lastFirstitem.total2 = 0;
			        	lastFirstitem.noTotalItem = false;
			        	items--;
			        }
			        if (dCurrent.type == DatTime.TYPE_TRAVEL) {
			        	lastFirstitem.total2 += dCurrent.minutes;
			        }
			        else {
			        	lastFirstitem.total += dCurrent.minutes;
			        }
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable t) {
			Log.e("gbaHours", t.toString());
    	}

        return vReturn;
	}

	/**
	 * Reads one entry by rowid and returns null when no row has it. Day subtotals are not filled
	 * here.
	 */
	public DatTime getTime (long rowid)
	{
		DatTime dReturn = null;
		Cursor cursor = null;
    	String columns[] = {"CLIENT", "PROJECT", "TASK", "NOTE", "FROM_DATE", "FROM_TIME", "TO_TIME", "PAUSE", "TYPE",
    			"HOURS", "DISTANCE", "AMOUNT1", "AMOUNT2", "AMOUNT3", "MLGE_START", "MLGE_STOP", "STATUS", "MINUTES"};
    	where = "ROWID=" + String.valueOf(rowid);
    	try {
        	cursor = db.query("TIME", columns, where, null, null, null, null);
        	if (cursor.moveToFirst()) {
        		dReturn = new DatTime();
        		dReturn.client = cursor.getString(0);
        		dReturn.project = cursor.getString(1);
        		dReturn.task = cursor.getString(2);
        		dReturn.note = cursor.getString(3);
        		dReturn.fromDate = cursor.getInt(4);
        		dReturn.fromTime  = cursor.getInt(5);
        		dReturn.toTime  = cursor.getInt(6);
        		dReturn.pause = cursor.getInt(7);
        		dReturn.type = cursor.getInt(8);
        		dReturn.hours = cursor.getInt(9);
        		dReturn.distance = cursor.getLong(10);
        		dReturn.amount1 = cursor.getLong(11);
        		dReturn.amount2 = cursor.getLong(12);
        		dReturn.amount3 = cursor.getLong(13);
        		dReturn.mlgeStart = cursor.getLong(14);
        		dReturn.mlgeStop = cursor.getLong(15);
        		dReturn.status = cursor.getInt(16);
        		dReturn.minutes = cursor.getInt(17);
        		dReturn.rowid = rowid;
        	}
        	cursor.close();
        } catch (Throwable t) {
        	Log.e("gbaHours", t.toString());
        }
        return dReturn;
	}
	
	/**
	 * Returns the rowid of an entry that starts at this date and time, one of them if several do,
	 * or 0 when none does.
	 */
	public long getRowidTime (int fromDate, int fromTime)
	{
		long rowid = 0;
		Cursor cursor = null;
    	String columns[] = {"ROWID"};
    	where = "FROM_DATE=" + fromDate + " AND FROM_TIME=" + fromTime;
		try {
        	cursor = db.query("TIME", columns, where, null, null, null, null);
        	if (cursor.moveToFirst()) {
        		rowid = cursor.getLong(0);
        	}
        	cursor.close();
        } catch (Throwable t) {
        	Log.e("gbaHours", t.toString());
        }
        return rowid;
	}

	/**
	 * Builds a tree of totals for the period and status filter. The returned root holds the grand
	 * totals and a list of client nodes; each client holds project nodes, and each project holds
	 * task nodes, while tasks without a project hang directly under their client. SQL sums the
	 * TIME rows per client, project, task and status, and each group is then added to its node and
	 * to every node above it. Billable amounts are computed per group from the most specific
	 * non-zero rate.
	 */
	public DatTotal getTotals (int dateFrom, int dateTo, int status) {
 		DatTotal totalReturn = new DatTotal(0);
 		totalReturn.list = new Vector<DatTotal>();
 		/* Sum up the TIME table per CLIENT, PROJECT, TASK and STATUS */
		Cursor cursor = null;
    	// The last entry holds five aggregates in one string. The query builder joins the column
    	// strings with commas, so the cursor has nine columns and the sums are read at indices 4
    	// to 8.
    	String columns[] = {"CLIENT", "PROJECT", "TASK", "STATUS", "SUM(MINUTES), SUM(DISTANCE), SUM(AMOUNT1), SUM(AMOUNT2), SUM(AMOUNT3)"};
    	where = null;
    	// Applies the same filter rules as getTimes: dateTo above 0 adds the inclusive date range,
    	// and status above 0 selects STATUS = status - 1.
    	if (dateTo > 0) {
    		where = "FROM_DATE BETWEEN " + dateFrom + " AND " + dateTo;
    	}  		    	
		if (status > 0) {
			if (where == null) {
				where = "";
			}
			else {
				where += " AND ";
			}
			where += "STATUS=" + String.valueOf(status - 1);
		}
		// where2 keeps the finished filter, since the lookups below overwrite where. readTotal3
		// appends it to its own query.
		String where2 = where;
		try {
        	cursor = db.query("TIME", columns, where, null, "CLIENT, PROJECT, TASK, STATUS", null, null);
        	if (cursor.moveToFirst()) {
        		DatTotal pointerClient = null;
        		DatTotal pointerProject = null;
        		DatTotal pointerTask = null;
        		DatClient dClient = null;
        		DatProject dProject = null;
        		DatTask dTask = null;
        		do {
        			DatTotal temp;
        			DatTotal totalItem = new DatTotal(cursor.getString(0), cursor.getString(1), cursor.getString(2));
        			int totalStatus = cursor.getInt(3);
        			totalItem.total = cursor.getLong(4);
        			totalItem.distance =  cursor.getLong(5);
        			totalItem.amount1 =  cursor.getLong(6);
        			totalItem.amount2 =  cursor.getLong(7);
        			totalItem.amount3 =  cursor.getLong(8);
        			// pointerClient, pointerProject and pointerTask hold the nodes of the previous
        			// group. A list is searched again only when a name changes, and a missing node
        			// is created. A new client node takes the rate stored in its CLIENT row.
        			if (pointerClient == null || !pointerClient.client.equals(totalItem.client)) {
        				dClient = getClient(totalItem.client);
        				pointerClient = null;
        				Iterator<DatTotal> iClient = totalReturn.list.iterator();
        				while (iClient.hasNext()) {
        					temp = iClient.next();
        					if (temp.client.equals(totalItem.client)) {
        						pointerClient = temp;
        						break;
        					}
        				}
        				if (pointerClient == null) {
        					pointerClient = new DatTotal(totalItem.client, "", "");
        					if (dClient != null) {
        						pointerClient.rate = dClient.rate;
        					}
        					totalReturn.list.add(pointerClient);
        				}
        				if (pointerClient == null) {
        					dClient = null;
        				}
        			}
        			// A group with an empty project gets no project node. Otherwise the project's
        			// rate row is looked up for the client first, then as a shared project with
        			// client ''.
        			if (pointerProject == null || !pointerProject.client.equals(totalItem.client) || !pointerProject.project.equals(totalItem.project)) {
        				pointerProject = null;
        				Iterator<DatTotal> iProject = pointerClient.list.iterator();
        				while (iProject.hasNext()) {
        					temp = iProject.next();
        					if (temp.project.equals(totalItem.project)) {
        						pointerProject = temp;
        						break;
        					}
        				}
        				if (pointerProject == null && totalItem.project.length() > 0) {
        					pointerProject = new DatTotal(totalItem.client, totalItem.project, "");
        					pointerClient.list.add(pointerProject);
        				}
        				if (pointerProject != null) {
        					dProject = getProject(pointerProject.client, pointerProject.project);
        					if (dProject == null) {
        						dProject = getProject("", pointerProject.project);
        					}
        				}
        				else {
        					dProject = null;
        				}
        			}
        			// The task row is looked up from the most to the least specific form: (client,
        			// project, task), then ('', project, task), then ('', '', task). A task with
        			// an empty name gets no node.
        			if (pointerTask == null || !pointerTask.client.equals(totalItem.client) || !pointerTask.project.equals(totalItem.project) || !pointerTask.task.equals(totalItem.task)) {
        				pointerTask = null;
        				if (pointerProject != null) {
        					Iterator<DatTotal> iTask = pointerProject.list.iterator();
        					while (iTask.hasNext()) {
        						temp = iTask.next();
        						if (temp.task.equals(totalItem.task)) {
        							pointerTask = temp;
        							break;
        						}
        					}
        				}
        				if (pointerTask == null && totalItem.task.length() > 0) {
        					pointerTask = new DatTotal(totalItem.client, totalItem.project, totalItem.task);
        					/* If there is no PROJECT, leave all totals at client level */
        					if (pointerProject != null) {
        						pointerProject.list.add(pointerTask);
        					}
        					else {
        						pointerClient.list.add(pointerTask);
        					}
        				}
        				if (pointerTask != null) {
        					dTask = getTask(pointerTask.client, pointerTask.project, pointerTask.task);
        					if (dTask == null) {
        						dTask = getTask("", pointerTask.project, pointerTask.task);
        						if (dTask == null) {
            						dTask = getTask("", "", pointerTask.task);
        						}
        					}
        				}
        				else {
        					dTask = null;
        				}
        			}
        			/* Add billable amounts */
        			if (totalStatus > 0) {
        				// Only groups with STATUS above 0 get a billable time total2, which starts
        				// at their minutes. With Main.amount1FixedFee, readTotal3 first stores in
        				// total3 the minutes of entries that carry an AMOUNT1, and those minutes
        				// are taken out.
        				totalItem.total2 = totalItem.total;
        				if (Main.amount1FixedFee) {
        					readTotal3(totalItem, where2, totalStatus);
        					totalItem.total2 -= totalItem.total3;
        				}
        				// The first non-zero rate among task, project and client wins. The node at
        				// that level keeps the rate and the levels above it are set to 0, and
        				// later groups can overwrite these values again.
        				int rate = 0;
        				if (dTask != null && dTask.rate != 0) {
        					rate = dTask.rate;
        					pointerClient.rate = 0;
        					if (pointerProject != null) {
        						pointerProject.rate = 0;
        					}
        					if (pointerTask != null) {
        						pointerTask.rate = rate;
        					}
        				}
        				else if (dProject != null && dProject.rate != 0) {
        					rate = dProject.rate;
        					pointerClient.rate = 0;
        					if (pointerProject != null) {
        						pointerProject.rate = rate;
        					}
        				}
        				else if (dClient != null && dClient.rate != 0) {
        					rate = dClient.rate;
        					pointerClient.rate = rate;
        				}
        				if (rate > 0) {
        					// The rate applies per 60 units of total2, which is summed from
        					// MINUTES, in integer arithmetic. Example: total2 90 at rate 4000 adds
        					// 90 * 4000 / 60 = 6000, while 50 at rate 7 adds 350 / 60 = 5 and the
        					// remainder is dropped.
        					totalItem.amountBillable += totalItem.total2 * rate / 60;
        				}
        				// Each amount is added to the billable sum only when its Main switch is
        				// on. amount1 to amount3 are still summed into every node either way.
        				if (Main.billableAmount1) {
        					totalItem.amountBillable += totalItem.amount1;
        				}
        				if (Main.billableAmount2) {
        					totalItem.amountBillable += totalItem.amount2;
        				}
        				if (Main.billableAmount3) {
        					totalItem.amountBillable += totalItem.amount3;
        				}
        			}
        			/* Add totals to higher levels */
        			totalReturn.amount1 += totalItem.amount1;
        			totalReturn.amount2 += totalItem.amount2;
        			totalReturn.amount3 += totalItem.amount3;
        			totalReturn.amountBillable += totalItem.amountBillable;
        			totalReturn.total  += totalItem.total;
        			totalReturn.total2 += totalItem.total2;
        			totalReturn.total3 += totalItem.total3;
        			totalReturn.distance += totalItem.distance;
        			if (pointerClient != null) {
        				pointerClient.amount1 += totalItem.amount1;
        				pointerClient.amount2 += totalItem.amount2;
        				pointerClient.amount3 += totalItem.amount3;
        				pointerClient.amountBillable += totalItem.amountBillable;
        				pointerClient.total  += totalItem.total;
        				pointerClient.total2 += totalItem.total2;
        				pointerClient.total3 += totalItem.total3;
        				pointerClient.distance += totalItem.distance;
        			}
        			if (pointerProject != null) {
        				pointerProject.amount1 += totalItem.amount1;
        				pointerProject.amount2 += totalItem.amount2;
        				pointerProject.amount3 += totalItem.amount3;
        				pointerProject.amountBillable += totalItem.amountBillable;
        				pointerProject.total  += totalItem.total;
        				pointerProject.total2 += totalItem.total2;
        				pointerProject.total3 += totalItem.total3;
        				pointerProject.distance += totalItem.distance;
        			}
        			if (pointerTask != null) {
        				pointerTask.amount1 += totalItem.amount1;
        				pointerTask.amount2 += totalItem.amount2;
        				pointerTask.amount3 += totalItem.amount3;
        				pointerTask.amountBillable += totalItem.amountBillable;
        				pointerTask.total  += totalItem.total;
        				pointerTask.total2 += totalItem.total2;
        				pointerTask.total3 += totalItem.total3;
        				pointerTask.distance += totalItem.distance;
        			}
        		} while (cursor.moveToNext());
        	}
        	cursor.close();
        } catch (Throwable t) {
        	t.printStackTrace();
        	Log.e("gbaHours", t.toString());
        	}
		return totalReturn;
	}

	/**
	 * Sums the minutes of entries with a positive AMOUNT1 for the group's client, project and task
	 * at its exact STATUS, limited by the caller's period and status filter in where2, and stores
	 * the sum in total3. A task group is matched on its project too, even when that project is
	 * empty, while a project group ignores the task. Arguments are gathered in whereArgs5 and then
	 * copied into the array whose length matches the number of ? marks.
	 */
	public void readTotal3 (DatTotal totalItem, String where2, int totalStatus) {
    	String columns[] = {"SUM(MINUTES)"};
    	
    	int args;
    	String whereTotal = "CLIENT=?";
    	whereArgs5[0] = totalItem.client;
    	args = 1;
		if (totalItem.task.length() > 0) {
			whereTotal += " AND PROJECT=? AND TASK=?";
			whereArgs5[1] = totalItem.project;
			whereArgs5[2] = totalItem.task;
   	    	args = 3;
		}
		else if (totalItem.project.length() > 0) {
			whereTotal += " AND PROJECT=?";
			whereArgs5[1] = totalItem.project;
	    	args = 2;
		}
		whereTotal += " AND STATUS=" + String.valueOf(totalStatus);
		whereTotal += " AND AMOUNT1 > 0";
		if (where2 != null) {
			whereTotal += " AND " + where2;
		}

		switch (args) {
    	case 0:
    		whereArgs = null;
    		break;
    	case 1:
    		whereArgs = whereArgs1;
    		whereArgs1[0] = whereArgs5[0];
    		break;
    	case 2:
    		whereArgs = whereArgs2;
    		whereArgs2[0] = whereArgs5[0];
    		whereArgs2[1] = whereArgs5[1];
    		break;
    	case 3:
    		whereArgs = whereArgs3;
    		whereArgs3[0] = whereArgs5[0];
    		whereArgs3[1] = whereArgs5[1];
    		whereArgs3[2] = whereArgs5[2];
    		break;
    	case 4:
    		whereArgs = whereArgs4;
    		whereArgs4[0] = whereArgs5[0];
    		whereArgs4[1] = whereArgs5[1];
    		whereArgs4[2] = whereArgs5[2];
    		whereArgs4[3] = whereArgs5[3];
    		break;
    	default:
    		whereArgs = whereArgs5;
   		}
    
		Cursor cursor = null;
		try {
        	cursor = db.query("TIME", columns, whereTotal, whereArgs, null, null, null);
        	if (cursor.moveToFirst()) {
        		totalItem.total3 = cursor.getLong(0);
        	}
        	cursor.close();
        } catch (Throwable t) {
        	Log.e("gbaHours", t.toString());
        	}
	}

	/**
	 * Returns the latest FROM_DATE in TIME, or 0 when the query fails.
	 */
	public int getMaxDate() {
		int maxDate = 0;
		Cursor cursor = null;
    	String columns[] = {"MAX(FROM_DATE)"};
    	try {
        	cursor = db.query("TIME", columns, null, null, null, null, null);
        	if (cursor.moveToFirst()) {
        		maxDate = cursor.getInt(0);
        	}
        	cursor.close();
        } catch (Throwable t) {
        	Log.e("gbaHours", t.toString());
        }
        return maxDate;
	}

	/**
	 * Returns the number of time entries, or 0 when the query fails.
	 */
	public int getCountItems() {
		int count = 0;
		Cursor cursor = null;
    	String columns[] = {"COUNT(*)"};
    	where = null;
    	try {
        	cursor = db.query("TIME", columns, where, null, null, null, null);
        	if (cursor.moveToFirst()) {
        		count = cursor.getInt(0);
        	}
        	cursor.close();
        } catch (Throwable t) {
        	Log.e("gbaHours", t.toString());
        }
        return count;
	}

	/**
	 * Sets STATUS on all entries of one client (level 1 or less), one project (level 2) or one
	 * task (level 3 or more), optionally limited to a date range and to a current status.
	 * statusFrom follows the offset of the read filters, where 0 means any and n means STATUS n -
	 * 1, but status is written as given. Example: level 2 with statusFrom 1 and status 1 turns
	 * STATUS 0 into 1 for every entry of that client and project.
	 */
	public int updateStatus (String client, String project, String task, int dateFrom, int dateTo, int level, int status, int statusFrom) {

		try {
			Main.sync.beginTransaction();
			values.clear();
			values.put("STATUS", status);
			where = "CLIENT=?";
			whereArgs5[0] = client;
			/* Set args = 1 for client level, 2 for project level, 3 for task level */
			int args = 1;
			if (level > 1) {
				where += " AND PROJECT=?";
				whereArgs5[1] = project;
				args = 2;
				if (level > 2) {
					where += " AND TASK=?";
					whereArgs5[2] = task;
					args = 3;
				}
			}
			switch (args) {
			case 1:
				whereArgs = whereArgs1;
				whereArgs1[0] = whereArgs5[0];
				break;
			case 2:
				whereArgs = whereArgs2;
				whereArgs2[0] = whereArgs5[0];
				whereArgs2[1] = whereArgs5[1];
				break;
			default:
				whereArgs = whereArgs3;
				whereArgs3[0] = whereArgs5[0];
				whereArgs3[1] = whereArgs5[1];
				whereArgs3[2] = whereArgs5[2];
				break;
			}
			if (statusFrom > 0) {
				where += " AND STATUS=" + String.valueOf(statusFrom - 1);
			}
			// Dates are concatenated into the SQL text as plain integers; only the names are
			// passed as bound arguments.
			if (dateTo > 0) {
				where += " AND FROM_DATE BETWEEN " + dateFrom + " AND " + dateTo;
			}
			Main.sync.update("TIME", values, where, whereArgs);
			Main.sync.setTransactionSuccessful();
			return 0;
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable t) {
			lastError = t.toString();
			Log.e("gbaHours", t.toString());
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
	}

	/**
	 * Empties all four tables in one transaction on the db handle rather than through Main.sync.
	 * Returns 0, or -1 with lastError set; nothing is logged.
	 */
	public int deleteAll () {
		try {
			db.beginTransaction();
			db.execSQL("DELETE FROM TIME");
			db.execSQL("DELETE FROM CLIENT");
			db.execSQL("DELETE FROM PROJECT");
			db.execSQL("DELETE FROM TASK");
			db.setTransactionSuccessful();
		} catch (Throwable t) {
			lastError = t.toString();
			return -1;
		} finally {
			db.endTransaction();
		}

		return 0;
	}
	
	/**
	 * Removes the clients and projects whose note contains the #QB# marker, in one transaction.
	 * Their tasks and time entries stay. Returns 0, or -1 with lastError set.
	 */
	public int deleteQb () {
		try {
			Main.sync.beginTransaction();
			Main.sync.execSQL("DELETE FROM CLIENT WHERE NOTE LIKE '%#QB#%'");
			Main.sync.execSQL("DELETE FROM PROJECT WHERE NOTE LIKE '%#QB#%'");
			Main.sync.setTransactionSuccessful();
		} catch (Throwable t) {
			lastError = t.toString();
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}
}
