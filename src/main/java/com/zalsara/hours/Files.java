/*
 * Moves the app's records between its database and files on external storage, and renders reports
 * from them. Imports read QuickBooks IIF lists, comma-separated lists and time sheets, or the
 * app's own tab-separated DAT backup. Each record goes through a Main.db insert or update call,
 * whose integer result is turned into a count or a negative return value. Exports write these
 * formats back, and the HTML totals and detail pages are built with Html. The DAT export writes
 * clients, projects, tasks, times and both preference sets in the order importDAT reads them back.
 * The methods share the static counters and the last line read, so overlapping calls would mix
 * their figures.
 */
package com.zalsara.hours;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.Vector;

	public class Files
	{
		/**
		 * Last line read by an import. After a failure it still holds the line that was being
		 * parsed, so the catch blocks can put it into Main.errorMessage.
		 */
		private static String line;
		/**
		 * Position of the first error since the last reset, or -1 after the reset; lineError holds
		 * that error's line text.
		 */
		private static int posError;
		private static String lineError;
		/**
		 * Counters for the running import or export: errors reported to setError, lines read,
		 * records written or stored, and lines skipped. Callers can read them after the call
		 * returns.
		 */
		public static int errors, lines, count, ignored;
		/**
		 * Field separator and quote character used by both getCSV and putCSV.
		 */
		private static char charSep = ',', charStr = '"';

		/**
		 * Shared 12-slot field buffer that importCSV2 passes to getCSV. getCSV writes one slot per
		 * field, so a record may have at most 12 fields here.
		 */
		private static String[] values = new String[12];

		/**
		 * Records an error or, with a negative pos, clears the error state. Each error is logged
		 * and counted. Only the first error after a reset sets posError, lineError and
		 * Main.errorMessage, so the user sees the earliest problem.
		 */
		public static void setError(final int pos, final String str, final int format, String result)
		{
			// A negative pos resets the error counter and the first-error record. importIIF calls
			// it this way before it reads anything.
			if(0 > pos)
			{
				errors = 0;
				posError = -1;
				lineError = null;
			}
			else
			{
				// With no message given, format picks one: 1 gives a fixed "No more space" text, 2
				// takes Database.lastError, and any other format leaves it null.
				if(null == result)
				{
					switch(format)
					{
						case 1:
							result = "No more space";
							break;
						case 2:
							result = Database.lastError;
							break;
					}
				}
				// posError is negative only until the first error is recorded, so later errors are
				// logged and counted but do not replace the first message.
				if(0 > posError)
				{
					posError = pos;
					lineError = str;
					Main.errorMessage = result;
				}
				Log.e("gbaHours", "Error at line " + pos + " (" + str + ")");
				if(null != result)
					Log.e("gbaHours", result);
				// importIIF checks this count after the loop to turn a run with errors into a
				// failure result.
				errors++;
			}
		}

		/**
		 * Imports a tab-separated IIF file. Service items become tasks without a client or
		 * project, classes become projects without a client, and customers become clients, with a
		 * client-level project when the name holds a colon. Header lines and employee names go
		 * into the Timer preferences for exportIIF and getEmployees. It returns 0 on success, -2
		 * when a store call reported result 2, and -1 after an exception or any other error. The
		 * loop goes on after a failed record.
		 */
		public static int importIIF(Activity act, String fileName)
		{
			line = null;
			// Resets every counter and the error record, so the caller sees figures for this file
			// only.
			count = lines = errors = ignored = 0;
			Files.setError(-1, null, 0, null);
			// The Timer preferences receive hdr1 to hdr4 and emp1, emp2 and so on. They are
			// committed in the finally block even when reading fails part way.
			SharedPreferences settings = act.getSharedPreferences(TIMER_SETTINGS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			String[] values;
			int employee = 0;
			int offset = 0;
			// column of JOBSTATUS in the !CUST header, -1 if unknown
			int jobStatus = -1;
			try 
			{
				// A name without a dot gets the .iif extension, so "list" opens "list.iif".
				if(0 > fileName.indexOf('.'))
					fileName += ".iif";
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(getImportFile(fileName)), Main.listCharsets[Main.importCharset]));
				while((line = reader.readLine()) != null) 
				{
					lines++;
					// String.split drops trailing empty fields. A line made only of tabs therefore
					// yields no fields and is counted as ignored, while an empty line yields one
					// empty field and reaches the final else branch.
					values = line.split("\t");
					int cols = values.length;
					if(0 == cols) ignored++;
					else if(values[0].equals("!TIMERHDR"))
						editor.putString("hdr1", line);
					else if(values[0].equals("TIMERHDR"))
						editor.putString("hdr2", line);
					else if(values[0].equals("!HDR"))
						editor.putString("hdr3", line);
					else if(values[0].equals("HDR"))
						editor.putString("hdr4", line);
					else if(values[0].equals("!TIMERHDR"))
						editor.putString("hdr1", line);
					else if(values[0].equals("!CUST"))
					{
						// Remembers the index of the JOBSTATUS column in the !CUST header. The
						// CUST branch uses it to filter customers by status.
						for(int i = values.length-1; i >= 0; i--)
							if(values[i].equals("JOBSTATUS"))
							{
								jobStatus = i;
								break;
							}
					}
					else if(values[0].equals("INVITEM") && 4 < cols && values[4].equals("SERV"))
					{
						// Service items are looked up and stored as tasks with an empty client and
						// project, so a second import of the same item updates it instead of
						// adding another.
						DatTask task = Main.db.getTask("", "", values[1]);
						if(null == task)
							task = new DatTask();
						task.task = values[1];
						// Imported notes start with #QB#. exportIIF without a client exports only
						// clients whose note starts with that marker. An empty last column is
						// not in values, so a missing description stays empty.
						task.note = "#QB#" + values[2] + "#" + (5 < cols ? values[5] : "");
						// A rowid of 0 or less marks a record not yet in the database, which is
						// inserted; otherwise it is updated. Result 0 counts the record, 1 is
						// neither counted nor an error, 2 reports "No more space", and anything
						// else reports Database.lastError.
						switch(0 >= task.rowid ? Main.db.insertTask(task) : Main.db.updateTask(task))
						{
							case 0:
								count++;
								break;
							case 1:
								break;
							case 2:
								setError(lines, line, 1, null);
								// Result 2 also sets the return value to -2. This survives the
								// later check that turns a plain 0 into -1 when errors were
								// counted.
								offset = -2;
								break;
							default:
								setError(lines, line, 2, null);
						}
					}
					else if(values[0].equals("CLASS") && 2 < cols)
					{
						// IIF classes become projects with an empty client, and their note is
						// marked with the #QB# prefix like the other imported records.
						DatProject proj = Main.db.getProject("", values[1]);
						if(null == proj)
							proj = new DatProject();
						proj.project = values[1];
						proj.note = "#QB#" + values[2] + "#";
						switch(0 >= proj.rowid ? Main.db.insertProject(proj) : Main.db.updateProject(proj))
						{
							case 0:
								count++;
								break;
							case 1:
								break;
							case 2:
								setError(lines, line, 1, null);
								offset = -2;
								break;
							default:
								setError(lines, line, 2, null);
						}
					}
					else if(values[0].equals("CUST") && 2 < cols && (0 > jobStatus || cols > jobStatus+1 && 0 > values[jobStatus].compareTo("4")))
					{
						String c = values[1];
						String p = null;
						// A customer name such as "Alpha:Beta" is split at its first colon into
						// client "Alpha" and project "Beta"; a name without a colon is only a
						// client.
						int p_idx = values[1].indexOf(':');
						if(0 > p_idx)
							c = values[1];
						else
						{
							c = values[1].substring(0, p_idx);
							p = values[1].substring(p_idx + 1);
						}
						DatClient client = Main.db.getClient(c);
						if(null == client)
							client = new DatClient();
						client.client = c;
						client.note = "#QB#" + values[2] + "#";
						switch(0 >= client.rowid ? Main.db.insertClient(client) : Main.db.updateClient(client))
						{
							case 0:
								count++;
								break;
							case 1:
								break;
							case 2:
								setError(lines, line, 1, null);
								offset = -2;
								break;
							default:
								setError(lines, line, 2, null);
						}

						// The job part becomes a project under the client just stored, with the
						// same #QB# note, and it goes through the same result handling.
						if(null != p)
						{
							DatProject proj = Main.db.getProject(c, p);
							if(null == proj)
								proj = new DatProject();
							proj.client = c;
							proj.project = p;
							proj.note = "#QB#" + values[2] + "#";
							switch(0 >= proj.rowid ? Main.db.insertProject(proj) : Main.db.updateProject(proj))
							{
								case 0:
									count++;
									break;
								case 1:
									break;
								case 2:
									setError(lines, line, 1, null);
									offset = -2;
									break;
								default:
									setError(lines, line, 2, null);
							}
						}
					}
					else if(values[0].equals("EMP"))
						editor.putString("emp" + String.valueOf(++employee), values[1]);
					else if(values[0].equals("OTHERNAME"))
						editor.putString("emp" + String.valueOf(++employee), values[1]);
					else
					{
						// Every record type not handled above, including the empty line that
						// splits into one empty field, is counted and logged instead of failing
						// the import.
						ignored++;
						Log.i("gbaHours", "ignored line " + lines + ": " + line);
					}
				}
				reader.close();
			} 
			catch (Throwable e) 
			{
				// The line being read becomes the error message, and the exception is kept in
				// Main.errorThrowable. The return value becomes -1, which also replaces an earlier
				// -2.
				Files.setError(lines, line, 0, line);
				Main.errorThrowable = e;
				offset = -1;
			}
			finally
			{
				// Removes the slot after the last employee written so that getEmployees stops
				// there. For example, two EMP lines write emp1 and emp2 and remove emp3, even if
				// an older file had left an emp3.
				editor.remove("emp" +String.valueOf(employee+1));
				editor.commit();
			}
			// Errors from result codes other than 2 leave offset at 0, so they are turned into -1
			// here.
			if(0 == offset && 0 < errors)
				offset = -1;
			return offset;
		}

		/**
		 * Column titles of the list CSV that exportCSV(Activity, String) writes and importCSV2
		 * reads back: client, project, task, note.
		 */
		private static final String[] headerList = {"Client", "Project", "Task", "Notes"};
		private static final int COLS_LIST = headerList.length;

		/**
		 * Parallel to headerTime, one entry per column. True marks text columns that putCSV quotes
		 * when needed, and false marks numeric columns that putCSV writes unchanged.
		 */
		private static final boolean[] chartypeTime = 
		{
			true,	// Date
			true,	// From
			true,	// To
			false,	// Pause
			false,	// Minutes
			false,	// Billable
			true,	// Client
			true,	// Project
			true,	// Task
			true,	// Note
			false,	// Amount1
			false,	// Amount2
			false,	// Amount3
			false,	// Distance
			false,	// MlgeStart
			false,	// MlgeStop
			true,	// Billable Amount
			true,	// Notes
		};

		/**
		 * Comma-separated recipients collected by the latest getTextItem call, taken from the
		 * client note.
		 */
		public static String emailTo = "";
		/**
		 * Name of the preferences file that holds the IIF header lines and the employee names.
		 * exportDAT writes it as Q lines and importDAT restores it.
		 */
		public static String TIMER_SETTINGS = "Timer";
		/**
		 * Extension added by importDAT and exportDAT when the file name has no dot.
		 */
		public static String DEFAULT_EXTENSION = ".dat";

		/**
		 * Imports the list CSV, skipping its header row. A row with a task creates a task, a row
		 * with only a project creates a project, and a row with only a client creates a client,
		 * each only if it does not exist yet. Returns 0 at end of file, -1 on a read error, -4
		 * when an insert returned 2, and -5 for any other failing result.
		 */
		public static int importCSV2(Activity act, String fileName)
		{
			int offset = -1;
			count = lines = 0;
			try 
			{
				if(0 > fileName.indexOf('.'))
					fileName += ".csv";
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(getImportFile(fileName)), Main.listCharsets[Main.importCharset]));
				offset = 0;
				// A negative offset from a failed insert ends the loop before the next record is
				// read.
				while(0 <= offset)
				{
					int cols = getCSV(reader, values);
					if(0 > cols)
					{
						// getCSV returns -1 at end of file, which ends the loop normally. It
						// returns -2 or -3 when reading fails or a quoted field never closes,
						// which makes the import fail.
						if(-1 > cols)
							offset = -1;
						break;
					}
					else if(0 < cols && 1 < lines)
					{
						String note = "";
						if(3 < cols)
							note = values[3];
						// The deepest filled column decides the record type. For example, "C,P,,"
						// has an empty task and a filled project, so it becomes project P under
						// client C.
						if(2 < cols && 0 < values[2].length())
						{
							// Existing records are left untouched, so importing the same list
							// twice adds nothing.
							if(null == Main.db.getTask(values[0], values[1], values[2]))
							{
								DatTask task = new DatTask();
								task.client = values[0];
								task.project = values[1];
								task.task = values[2];
								task.note = note;

								// Here result 1 is counted like 0, unlike in importIIF.
								switch(Main.db.insertTask(task))
								{
									case 0:
									case 1:
										count++;
										break;
									case 2:
										offset = -4;
										break;
									default:
										offset = -5;
								}
							}
						}
						else if(1 < cols && 0 < values[1].length())
						{
							if(null == Main.db.getProject(values[0], values[1]))
							{
								DatProject project = new DatProject();
								project.client = values[0];
								project.project = values[1];
								project.note = note;

								switch(Main.db.insertProject(project))
								{
									case 0:
									case 1:
										count++;
										break;
									case 2:
										offset = -4;
										break;
									default:
										offset = -5;
								}
							}
						}
						else if(0 < cols && 0 < values[0].length())
						{
							if(null == Main.db.getClient(values[0]))
							{
								DatClient client = new DatClient();
								client.client = values[0];
								client.note = note;

								switch(Main.db.insertClient(client))
								{
									case 0:
									case 1:
										count++;
										break;
									case 2:
										offset = -4;
										break;
									default:
										offset = -5;
								}
							}
						}
					}
				}
				reader.close();
			} 
			catch (Throwable e)
			{
				Main.errorThrowable = e;
				Main.errorMessage = line;
				offset = -1;
			}
			return offset;
		}

		/**
		 * Imports a time-sheet CSV whose first row names the columns. Each data row becomes a
		 * DatTime that importTime stores in its own transaction, matching any existing entry with
		 * the same start date and time. The first negative importTime result (-2 or -3) stops the
		 * import and is returned; a read error or exception gives -1.
		 */
		public static int importCSV(Activity act, String fileName)
		{
			int offset = -1;
			count = lines = 0;
			String[] values = new String[20];
			String[] headers = new String[20];
			try 
			{
				if(0 > fileName.indexOf('.'))
					fileName += ".csv";
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(getImportFile(fileName)), Main.listCharsets[Main.importCharset]));
				offset = 0;
				// The header row fills headers, and each data row is matched to it by column
				// index. A data row with more fields than the header would reach a null header
				// entry.
				getCSV(reader, headers);
				while(0 <= offset)
				{
					int cols = getCSV(reader, values);
					if(0 > cols)
					{
						if(-1 > cols)
							offset = -1;
						break;
					}
					else if(0 < cols)
					{
						DatTime time = new DatTime();
						time.type = 0;
						int hours = 0;

						// Headers are compared case-insensitively, and the three amount columns
						// are matched by their configured names in Main.amount1 to Main.amount3.
						// Amount, distance and mileage values lose every '.' and ',' before
						// parsing, so "12.50" is stored as 1250.
						for(int i = 0; i < cols; i++)
						{
							if(headers[i].equalsIgnoreCase("Date"))
								time.fromDate = Format.parseDate(values[i]);
							else if(headers[i].equalsIgnoreCase("From"))
								time.fromTime = Format.parseTime(values[i]);
							else if(headers[i].equalsIgnoreCase("To"))
								time.toTime = Format.parseTime(values[i]);
							else if(headers[i].equalsIgnoreCase("Pause"))
								time.pause = Format.parseInt(values[i]);
							else if(headers[i].equalsIgnoreCase("Minutes"))
								hours = Format.parseInt(values[i]);
							else if(headers[i].equalsIgnoreCase("Billable"))
								time.status = Format.parseInt(values[i]);
							else if(headers[i].equalsIgnoreCase("Client"))
								time.client = values[i].trim();
							else if(headers[i].equalsIgnoreCase("Project"))
								time.project = values[i].trim();
							else if(headers[i].equalsIgnoreCase("Task"))
								time.task = values[i].trim();
							else if(headers[i].equalsIgnoreCase("Note"))
								time.note = values[i].trim();
							else if(headers[i].equalsIgnoreCase(Main.amount1))
								time.amount1 = Format.parseInt(values[i].replaceAll("[.,]", ""));
							else if(headers[i].equalsIgnoreCase(Main.amount2))
								time.amount2 = Format.parseInt(values[i].replaceAll("[.,]", ""));
							else if(headers[i].equalsIgnoreCase(Main.amount3))
								time.amount3 = Format.parseInt(values[i].replaceAll("[.,]", ""));
							else if(headers[i].equalsIgnoreCase("Distance"))
								time.distance = Format.parseInt(values[i].replaceAll("[.,]", ""));
							else if(headers[i].equalsIgnoreCase("MlgeStart"))
								time.mlgeStart = Format.parseInt(values[i].replaceAll("[.,]", ""));
							else if(headers[i].equalsIgnoreCase("MlgeStop"))
								time.mlgeStop = Format.parseInt(values[i].replaceAll("[.,]", ""));
							else if(headers[i].equalsIgnoreCase("Type"))
								time.type = Format.parseInt(values[i]);
						}
						// The Minutes column is kept in hours only when it differs from what
						// getMinutes() derives. minutes is then set from getMinutes() after that
						// assignment.
						if(time.getMinutes() != hours)
							time.hours = hours;
						time.minutes = time.getMinutes();
						// without a type column: mileage if any distance is given, otherwise hours
						if(time.type == 0)
							time.type = time.distance > 0 || time.mlgeStart > 0 || time.mlgeStop > 0 ? DatTime.TYPE_TRAVEL : DatTime.TYPE_WORK;

						// Each row gets its own transaction. It is marked successful only for a
						// non-negative result, so a failing row is rolled back without touching
						// rows stored earlier.
						Main.sync.beginTransaction();
						int res = importTime(time, true);
						if(0 <= res)
							Main.sync.setTransactionSuccessful();
						Main.sync.endTransaction();
						if(0 > res)
						{
							offset = res;
							break;
						}
					}
				}
				reader.close();
			} 
			catch (Throwable e)
			{
				Main.errorThrowable = e;
				Main.errorMessage = line;
				offset = -1;
			}
			return offset;
		}

		/**
		 * Restores a DAT backup as written by exportDAT. Lines starting with C, P or T restore
		 * clients, projects and tasks, S and Q restore the two preference sets, and every other
		 * line is a time entry. It returns 0, the first negative result of a record import, or -1
		 * after an exception. Main.sync stays disabled for the whole run.
		 */
		public static int importDAT(Activity act, String fileName)
		{
			int offset = 0;
			line = null;
			lines = count = 0;
			// Sync is turned off while records are written directly and is turned back on in the
			// finally block, whatever the outcome.
			Main.sync.setEnabled(false);
			try 
			{
				if(0 > fileName.indexOf('.'))
					fileName += DEFAULT_EXTENSION;
				BufferedReader reader = new BufferedReader(new FileReader(getImportFile(fileName)));

				int n = 0;
				// Preference changes collect in editors and are committed only after the loop. The
				// Timer editor is created only when a Q line appears.
				SharedPreferences prefs = Main.main.getSharedPreferences("com.zalsara.hours", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				SharedPreferences.Editor timerEditor = null;
				while(0 <= offset)
				{
					line = reader.readLine();
					if(null == line)
						break;
					lines++;
					// exportDAT writes note newlines as backslashes, so every backslash is turned
					// back into a newline before the line is split on tabs.
					String[] v = line.replace("\\", "\n").split("\t");
					int cols = v.length;
					if(v[0].equals("C"))
					{
						int res = importClient(v, cols);
						if(0 <= res) count += res;
						else offset = res;
					}
					else if(v[0].equals("P"))
					{
						int res = importProject(v, cols);
						if(0 <= res) count += res;
						else offset = res;
					}
					else if(v[0].equals("T"))
					{
						int res = importTask(v, cols);
						if(0 <= res) count += res;
						else offset = res;
					}
					else if(v[0].equals("S"))
					{
						if(v[2].equals("updateVersion")) continue;
						if(v[1].equals("B"))
							editor.putBoolean(v[2], Boolean.parseBoolean(v[3]));
						else if(v[1].equals("I"))
							editor.putInt(v[2], Integer.parseInt(v[3]));
						else if(v[1].equals("L"))
							editor.putLong(v[2], Long.parseLong(v[3]));
						else
							editor.putString(v[2], cols > 3 ? v[3] : "");
					}
					else if(v[0].equals("Q"))
					{
						// Q lines restore Timer settings as strings, turning the <TAB> markers
						// that exportDAT wrote back into tab characters.
						if(null == timerEditor)
						{
							timerEditor = Main.main.getSharedPreferences(TIMER_SETTINGS, Context.MODE_PRIVATE).edit();
						}
						timerEditor.putString(v[2], cols > 3 ? v[3].replace("<TAB>", "\t") : "");
					}
					else
					{
						// Time columns are taken by position, in the same order exportDAT writes
						// them. Trailing columns that are missing keep the DatTime defaults, and a
						// field that does not parse throws and ends the import with -1.
						DatTime t = new DatTime();

						if(cols > 0) t.fromDate = Integer.parseInt(v[0]);
						if(cols > 1) t.fromTime = Integer.parseInt(v[1]);
						if(cols > 2) t.toTime = Integer.parseInt(v[2]);
						if(cols > 3) t.pause = Integer.parseInt(v[3]);
						if(cols > 4) t.type = Integer.parseInt(v[4]);
						if(cols > 5) t.client = v[5].trim();
						if(cols > 6) t.project = v[6].trim();
						if(cols > 7) t.task = v[7].trim();
						if(cols > 8) t.note = v[8].trim();
						if(cols > 9) t.hours = Integer.parseInt(v[9]);
						if(cols > 10) t.amount1 = Long.parseLong(v[10]);
						if(cols > 11) t.amount2 = Long.parseLong(v[11]);
						if(cols > 12) t.amount3 = Long.parseLong(v[12]);
						if(cols > 13) t.mlgeStart = Long.parseLong(v[13]);
						if(cols > 14) t.mlgeStop = Long.parseLong(v[14]);
						if(cols > 15) t.distance = Long.parseLong(v[15]);
						// Without a status column, travel entries default to non-billable and all
						// other types to billable.
						if(cols > 16) t.status = Integer.parseInt(v[16]);
						else t.status = t.type == DatTime.TYPE_TRAVEL ? DatTime.STATUS_NON_BILLABLE : DatTime.STATUS_BILLABLE;
						// Without a minutes column, the value is derived with getMinutes() from
						// the fields read so far.
						if(cols > 17) t.minutes = Integer.parseInt(v[17]);
						else t.minutes = t.getMinutes();
						// A stored rowid is passed to the insert, so restored entries can keep
						// their ids.
						if(cols > 18) t.rowid = Long.parseLong(v[18]);
						// times are committed in batches of about 200 rows
						if(0 == n)
							Main.sync.beginTransaction();

						int res = importTime(t, false);
						if(0 <= res) 
						{
							// The batch counter starts at 0 when a transaction begins and is
							// committed after the row that finds n at 200. For example, rows 1 to
							// 201 form the first batch, and row 202 opens the next.
							if(n >= 200)
							{
								Main.sync.setTransactionSuccessful();
								Main.sync.endTransaction();
								n = 0;
							}
							else
								n++;
						}
						else offset = res;
					}
				}
				reader.close();
				// A partial batch is committed only when no error stopped the loop. Otherwise
				// endTransaction without setTransactionSuccessful discards it, also when its first
				// row failed.
				if(Database.db.inTransaction())
				{
					if(0 <= offset)
						Main.sync.setTransactionSuccessful();
					Main.sync.endTransaction();
				}
				// Preferences are committed even when a record failed, so settings read before the
				// failure are kept.
				editor.commit();
				if(null != timerEditor)
				{
					timerEditor.commit();
				}
				// Reloads the restored settings into the app.
				Main.main.getSettings();
			}
			catch (Throwable e) 
			{
				// a batch left open by the failed row is discarded
				if(Database.db.inTransaction())
					Main.sync.endTransaction();
				Main.errorThrowable = e;
				Main.errorMessage = line;
				offset = -1;
			}
			finally
			{
				Main.sync.setEnabled(true);
			}
			return offset;
		}

		/**
		 * Stores one time entry and returns 0, or -2 for result 2 and -3 for any other failing
		 * result. With uniqueFromDateTime, an entry already stored at the same fromDate and
		 * fromTime is updated instead of duplicated. Missing client, project and task records
		 * named by the entry are then created.
		 */
		public static int importTime(DatTime time, boolean uniqueFromDateTime)
		{
			// Without the flag, the rowid is -1, so the entry is always inserted.
			long rowid = uniqueFromDateTime ? Main.db.getRowidTime(time.fromDate, time.fromTime) : -1;
			int res;
			if(rowid > 0)
			{
				time.rowid = rowid;
				res = Main.db.updateTime(time, true);
			}
			else
				res = Main.db.insertTime(time, true);
			// Result 0 counts the entry. Result 1 makes it look up the row with the same start
			// date and time and update that row instead, without counting it.
			switch(res)
			{
				case 0:
					count++;
					// Only CSV imports pass the flag, so DAT restores rely on their own C, P and T
					// lines for these records.
					if(uniqueFromDateTime)
					{
						if(0 < time.client.length() && null == Main.db.getClient(time.client))
						{
							DatClient client = new DatClient();
							client.client = time.client;

							Main.db.insertClient(client);
						}
						if(0 < time.project.length() && null == Main.db.getProject(time.client, time.project))
						{
							DatProject project = new DatProject();
							project.client = time.client;
							project.project = time.project;

							Main.db.insertProject(project);
						}
						if(0 < time.task.length() && null == Main.db.getTask(time.client, time.project, time.task))
						{
							DatTask task = new DatTask();
							task.client = time.client;
							task.project = time.project;
							task.task = time.task;

							Main.db.insertTask(task);
						}
					}
					break;
				case 1:
					time.rowid = Main.db.getRowidTime(time.fromDate, time.fromTime);
					Main.db.updateTime(time, true);
					break;
				case 2:
					return -2;
				default:
					return -3;
			}
			return 0;
		}

		/**
		 * Builds a client from a C line of the DAT backup: name, two recent projects, state, then
		 * optional note, rate, creation time, last use time and rowid. Fields 1 to 4 must exist
		 * and state must parse, otherwise the exception reaches importDAT.
		 */
		public static int importClient(String[] v, int cols)
		{
			DatClient data = new DatClient();
			data.client = v[1];
			data.recentProject = v[2];
			data.recentProject2 = v[3];
			data.state = Integer.parseInt(v[4]);
			if(cols > 5) data.note = v[5];
			if(cols > 6) data.rate = Integer.parseInt(v[6]);
			if(cols > 7) data.timeCreated = Long.parseLong(v[7]);
			if(cols > 8) data.timeUsed = Long.parseLong(v[8]);
			if(cols > 9) data.rowid = Long.parseLong(v[9]);

			// Maps the insert result to an amount importDAT adds to its count: 1 for result 0, 0
			// for result 1. Result 2 gives -2 and anything else -1; both stop importDAT.
			switch(Main.db.insertClient(data))
			{
				case 0:
					return 1;
				case 1:
					return 0;
				case 2:
					return -2;
				default:
					return -1;
			}
		}

		/**
		 * Builds a project from a P line: client, project, recent task, state, then optional note,
		 * recent mileage, rate and rowid. The result is mapped the same way as in importClient.
		 */
		public static int importProject(String[] v, int cols)
		{
			DatProject data = new DatProject();
			data.client = v[1];
			data.project = v[2];
			data.recentTask = v[3];
			data.state = Integer.parseInt(v[4]);
			if(cols > 5) data.note = v[5];
			if(cols > 6) data.recentMileage = Long.parseLong(v[6]);
			if(cols > 7) data.rate = Integer.parseInt(v[7]);
			if(cols > 8) data.rowid = Long.parseLong(v[8]);

			switch(Main.db.insertProject(data))
			{
				case 0:
					return 1;
				case 1:
					return 0;
				case 2:
					return -2;
				default:
					return -1;
			}
		}

		/**
		 * Builds a task from a T line: client, project, task, state, then optional note, recent
		 * distance, rate and rowid. The result is mapped the same way as in importClient.
		 */
		public static int importTask(String[] v, int cols)
		{
			DatTask data = new DatTask();
			data.client = v[1];
			data.project = v[2];
			data.task = v[3];
			data.state = Integer.parseInt(v[4]);
			if(cols > 5) data.note = v[5];
			if(cols > 6) data.recentDistance = Long.parseLong(v[6]);
			if(cols > 7) data.rate = Integer.parseInt(v[7]);
			if(cols > 8) data.rowid = Long.parseLong(v[8]);

			switch(Main.db.insertTask(data))
			{
				case 0:
					return 1;
				case 1:
					return 0;
				case 2:
					return -2;
				default:
					return -1;
			}
		}

		/**
		 * Writes the times of a date range as a QuickBooks IIF file with TIMEACT lines, after the
		 * stored header lines. Without a client it exports only times of clients whose note
		 * carries the #QB# marker. After writing, deleteTimes removes or marks the times in the
		 * list. Returns 0, or -1 on an exception or a failed delete or update.
		 */
		public static int exportIIF(Activity act, String fileName, String employee, String client, int fromDate, int toDate, boolean deleteAfter)
		{
			// An empty client name means all clients.
			if(null != client && 0 == client.length()) client = null;
			DatClient clientIIF = null;
			if(null != client)
				clientIIF = Main.db.getClient(client);
			Vector<DatTime> list = Main.db.getTimes(client, null, null, fromDate, toDate, Main.onlyBillable ? 2 : 0, Main.condenseDaily);
			count = 0;
			SharedPreferences settings = act.getSharedPreferences(TIMER_SETTINGS, Context.MODE_PRIVATE);
			try 
			{
				// A name without a dot gets the date range and extension, for example "times" with
				// range 1 to 2 becomes "times_1_2.iif".
				if(0 > fileName.indexOf('.'))
					fileName += "_" + String.valueOf(fromDate) + "_" + String.valueOf(toDate) + ".iif";
				Main.fileName = fileName;
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getExportFile(fileName)), Main.listCharsets[Main.importCharset]));
				// The header lines saved by importIIF are written back. Fixed defaults are used
				// when nothing was imported yet.
				writer.append(settings.getString("hdr1", "!TIMHDR"));
				writer.append("\r\n");
				String[] hdr2 = settings.getString("hdr2", "TIMHDR").split("\t");
				int hdrCols = hdr2.length;
				// In the second header line, fields 4 and 5 are forced to N and Y whenever the
				// saved line has more than five fields.
				if(hdrCols > 5)
				{
					hdr2[4] = "N";
					hdr2[5] = "Y";
				}
				writer.append(hdr2[0]);
				for(int i = 1; i < hdrCols; i++)
				{
					writer.append("\t");
					writer.append(hdr2[i]);
				}
				writer.append("\r\n");

				writer.append(settings.getString("hdr3", "!HDR"));
				writer.append("\r\n");
				String[] hdr4 = settings.getString("hdr4", "HDR").split("\t");
				hdrCols = hdr4.length;

				// The current date and time is read as a date in yyyymmdd form followed by eight
				// more digits. Dividing by 100000000 keeps the date, which is written as
				// MM/DD/YYYY; the eight-digit remainder plus "00" forms the next field.
				long now = Format.getDateTimeNow();
				int date = (int)(now / 100000000);
				int y = date / 10000;
				int m = date / 100 % 100;
				int d = date % 100;
				writer.append("HDR\tgbaHours\tVersion 1.2\tRelease 0\t1\t");
				writer.append(Format.formatNumber(m, 2));
				writer.append('/');
				writer.append(Format.formatNumber(d, 2));
				writer.append('/');
				writer.append(Format.formatNumber(y, 4));
				writer.append('\t');
				writer.append(Format.formatNumber(now % 100000000, 8));
				writer.append("00");

				// Fields from index 7 on of the saved HDR line are appended unchanged after the
				// fields built here.
				for(int i = 7; i < hdrCols; i++)
				{
					writer.append("\t");
					writer.append(hdr4[i]);
				}
				writer.append("\r\n");

				writer.append("!TIMEACT");
				writer.append('\t');
				writer.append("DATE");
				writer.append('\t');
				writer.append("JOB");
				writer.append('\t');
				writer.append("EMP");
				writer.append('\t');
				writer.append("ITEM");
				writer.append('\t');
				writer.append("PITEM");
				writer.append('\t');
				writer.append("DURATION");
				writer.append('\t');
				writer.append("PROJ");
				writer.append('\t');
				writer.append("NOTE");
				writer.append('\t');
				writer.append("BILLINGSTATUS");
				writer.append("\r\n");

				// The client and project records are cached across consecutive times and fetched
				// again only when the time's names change.
				DatProject project = null;
				for(DatTime time : list)
				{
					// without a given client only clients imported from QuickBooks are exported
					if(null == client)
					{
						if(null == clientIIF || !clientIIF.client.equals(time.client))
							clientIIF = Main.db.getClient(time.client);
						if(null == clientIIF || !clientIIF.note.startsWith("#QB#"))
							continue;
					}

					if(null == project || !project.client.equals(time.client) || !project.project.equals(time.project))
						project = Main.db.getProject(time.client, time.project);

					String job;
					String proj;
					// With a stored project, JOB is "client:project" and PROJ takes the configured
					// export class. Otherwise JOB is the client alone and PROJ takes the time's
					// project text, which is left empty when blank.
					if(null != project)
					{
						job = clientIIF.client + ":" + project.project;
						proj = Main.exportClass;
					}
					else
					{
						job = clientIIF.client;
						proj = time.project;
					}

					// fromDate is read as yyyymmdd, and the year keeps only its last two digits.
					int year = (time.fromDate / 10000) % 100;
					m = (time.fromDate / 100) % 100;
					d = time.fromDate % 100;
					writer.append("TIMEACT");
					writer.append('\t');
					// Format 0 writes MM/DD/YY, format 1 writes DD/MM/YY, and any other value
					// writes fromDate as a raw number.
					switch(Main.exportDateFormat)
					{
						case 0:
							writer.append(Format.formatNumber(m, 2));
							writer.append('/');
							writer.append(Format.formatNumber(d, 2));
							writer.append('/');
							writer.append(Format.formatNumber(year, 2));
							break;
						case 1:
							writer.append(Format.formatNumber(d, 2));
							writer.append('/');
							writer.append(Format.formatNumber(m, 2));
							writer.append('/');
							writer.append(Format.formatNumber(year, 2));
							break;
						default:
							writer.append(String.valueOf(time.fromDate));
					}
					writer.append('\t');
					writer.append(job);
					writer.append('\t');
					writer.append(employee);
					writer.append('\t');
					writer.append(time.task);
					writer.append("\t\t");
					// The decimal form converts minutes to hundredths of an hour, so 90 minutes
					// gives 150, shown with two decimals. The decimal point is forced to '.' only
					// for this value and then restored. Otherwise the duration is written as
					// hours:minutes, for example 1:30.
					if(Main.decimalsHHMM)
					{
						String save = Main.decimalPoint;
						Main.decimalPoint = ".";
						writer.append(Format.formatDecimal(time.minutes * 100 / 60, 2));
						Main.decimalPoint = save;
					}
					else
					{
						writer.append(String.valueOf(time.minutes/60));
						writer.append(':');
						writer.append(Format.formatNumber(time.minutes % 60, 2));
					}
					writer.append('\t');
					if(null != proj && proj.length() > 0)
						writer.append(proj);
					writer.append('\t');
					// The optional date and time prefixes go in front of the note, and note
					// newlines become spaces so each entry stays on one IIF line.
					if(Main.notesDate)
					{
						writer.append(Format.formatDate(time.fromDate));
						writer.append("   ");
					}
					if(Main.notesTime)
					{
						writer.append(Format.formatTime(time.fromTime));
						writer.append(" - ");
						writer.append(Format.formatTime(time.toTime));
						writer.append(' ');
					}
					writer.append(time.note.replaceAll("\n", " "));
					writer.append('\t');
					writer.append(String.valueOf(time.status));
					writer.append("\r\n");
					count++;
				}
				writer.close();
				// Runs only after the file has been closed, so times are deleted or marked only
				// once the export file is complete.
				if(0 > deleteTimes(list, deleteAfter))
					return -1;
			} catch (Throwable e) 
			{
				e.printStackTrace();
				Main.errorThrowable = e;
				Main.errorMessage = "exportIIF";
				return -1;
			}
			return 0;
		}

		/**
		 * Applies the after-export action to each time in the list. It either deletes them, or,
		 * with Main.markBilled, changes billable entries to billed. The first failing delete or
		 * update stops the loop and returns -1, leaving later entries unchanged.
		 */
		public static int deleteTimes(Vector<DatTime> list, boolean deleteAfter)
		{
			if(deleteAfter)
			{
				for(DatTime time : list)
					if(Main.db.deleteTime(time.rowid) < 0)
						return -1;
			}
			else if(Main.markBilled)
			{
				for(DatTime time : list)
				{
					if(time.status == DatTime.STATUS_BILLABLE)
					{
						time.status = DatTime.STATUS_BILLED;
						if(Main.db.updateTime(time, true) != 0)
							return -1;
					}
				}
			}
			return 0;
		}

		/**
		 * Writes the times of a date range as an 18-column CSV. The columns hold the time fields,
		 * a billable amount computed from the client rate, and the combined notes of the client,
		 * project and task. Returns 0, or -1 when a line cannot be written, an exception occurs,
		 * or deleteTimes fails.
		 */
		public static int exportCSV(Activity act, String fileName, String client, int fromDate, int toDate, boolean deleteAfter)
		{
			count = 0;
			String[] data = new String[COLS_TIME];
			if(client != null && client.length() == 0) client = null;
			Vector<DatTime> list = Main.db.getTimes(client, null, null, fromDate, toDate, Main.onlyBillable ? 2 : 0, Main.condenseDaily);
			try 
			{
				if(0 > fileName.indexOf('.'))
					fileName += "_" + String.valueOf(fromDate) + "_" + String.valueOf(toDate) + ".csv";
				Main.fileName = fileName;
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getExportFile(fileName)), Main.listCharsets[Main.importCharset]));
				// The amount column titles are replaced in the shared headerTime array by the
				// configured names before the header line is written.
				headerTime[10] = Main.amount1;
				headerTime[11] = Main.amount2;
				headerTime[12] = Main.amount3;
				// Only the header is written with chartypeTime, so only its text columns can be
				// quoted. Data rows pass null and are treated as text in every column.
				if(0 > putCSV(writer, headerTime, COLS_TIME, chartypeTime))
					return -1;
				DatClient clientData = null;
				DatProject project = null;
				DatTask task = null;
				for(DatTime time : list)
				{
					data[0] = Format.formatDate(time.fromDate);
					data[1] = Format.formatTime(time.fromTime);
					data[2] = Format.formatTime(time.toTime);
					data[3] = String.valueOf(time.pause);
					data[4] = Format.formatMinutes(time.minutes, Main.exportMinutesFormat);
					data[5] = String.valueOf(time.status);
					data[6] = time.client;
					data[7] = time.project;
					data[8] = time.task;
					data[9] = time.note;
					data[10] = Format.formatDecimal(time.amount1, Main.decimalsAmount1);
					data[11] = Format.formatDecimal(time.amount2, Main.decimalsAmount2);
					data[12] = Format.formatDecimal(time.amount3, Main.decimalsAmount3);
					data[13] = Format.formatDecimal(time.distance, Main.decimalsDistance);
					data[14] = Format.formatDecimal(time.mlgeStart, Main.decimalsMileage);
					data[15] = Format.formatDecimal(time.mlgeStop, Main.decimalsMileage);

					// Each lookup is reused while names repeat. A missing project falls back to
					// one with an empty client, and a missing task falls back to one with an empty
					// client, then to one with neither client nor project.
					if(null == clientData || !clientData.client.equals(time.client))
						clientData = Main.db.getClient(time.client);
					if(null == project || !project.client.equals(time.client) || !project.project.equals(time.project))
							project = Main.db.getProject(time.client, time.project);
					if(null == project)
							project = Main.db.getProject("", time.project);
					if(null == task || !task.client.equals(time.client) || !task.project.equals(time.project)  || !task.task.equals(time.task))
						task = Main.db.getTask(time.client, time.project, time.task);
					if(null == task)
						task = Main.db.getTask("", time.project, time.task);
					if(null == task)
						task = Main.db.getTask("", "", time.task);

					// The billable amount is rate times minutes over 60. For example, a rate of
					// 5000 for 90 minutes gives 7500, shown with the rate decimals. It stays blank
					// for a status of 0 or less and when the client has no rate.
					if(time.status > 0 && null != clientData && clientData.rate > 0)
						data[16] = Format.formatDecimal(clientData.rate * time.minutes/60, Main.decimalsRate);
					else
						data[16] = "";

					// Notes are joined in client, project, task order. The client and project
					// notes are each followed by a space.
					data[17] = "";
					if(null != clientData && clientData.note.length() > 0)
						data[17] += clientData.note + " ";
					if(null != project && project.note.length() > 0)
						data[17] += project.note + " ";
					if(null != task && task.note.length() > 0)
						data[17] += task.note;

					if(0 > putCSV(writer, data, COLS_TIME, null))
						return -1;
					count++;
				}
				writer.close();
				if(0 > deleteTimes(list, deleteAfter))
					return -1;
			} catch (Throwable e) 
			{
				Main.errorThrowable = e;
				Main.errorMessage = "exportCSV";
				return -1;
			}
			return 0;
		}

		/**
		 * Writes the list CSV of clients, projects and tasks that importCSV2 reads, one record per
		 * row with blank columns below its level. Returns 0, or -1 when a line cannot be written
		 * or an exception occurs.
		 */
		public static int exportCSV(Activity act, String fileName)
		{
			count = 0;
			String[] data = new String[COLS_LIST];
			try
			{
				if(0 > fileName.indexOf('.'))
					fileName += ".csv";
				Main.fileName = fileName;
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getExportFile(fileName)), Main.listCharsets[Main.importCharset]));
				if(0 > putCSV(writer, headerList, COLS_LIST, null))
					return -1;
				// Projects with an empty client come first, each followed by its tasks. Rows are
				// kept only when their client and project names match exactly.
				Vector<DatProject> list_p = Main.db.getProjects("", false);
				for(DatProject project : list_p)
				{
					data[0] = project.client;
					data[1] = project.project;
					data[2] = "";
					data[3] = project.note;
					if(0 > putCSV(writer, data, COLS_LIST, null))
						return -1;
					count++;
					Vector<DatTask> list_t = Main.db.getTasks(project.client, project.project, false);
					for(DatTask task : list_t)
					{
						if(task.client.equals(project.client) && task.project.equals(project.project))
						{
							data[0] = task.client;
							data[1] = task.project;
							data[2] = task.task;
							data[3] = task.note;
							if(0 > putCSV(writer, data, COLS_LIST, null))
								return -1;
							count++;
						}
					}
				}
				// Tasks with neither client nor project follow the client-less projects.
				Vector<DatTask> list_t = Main.db.getTasks("", "", false);
				for(DatTask task : list_t)
				{
					data[0] = task.client;
					data[1] = task.project;
					data[2] = task.task;
					data[3] = task.note;
					if(0 > putCSV(writer, data, COLS_LIST, null))
						return -1;
					count++;
				}
				// Each client row is followed by that client's projects, and each project by its
				// tasks.
				Vector<DatClient> list_c = Main.db.getClients(false, 0);
				for(DatClient client : list_c)
				{
					data[0] = client.client;
					data[1] = "";
					data[2] = "";
					data[3] = client.note;
					if(0 > putCSV(writer, data, COLS_LIST, null))
						return -1;
					count++;
					list_p = Main.db.getProjects(client.client, false);
					for(DatProject project : list_p)
					{
						if(project.client.equals(client.client))
						{
							data[0] = project.client;
							data[1] = project.project;
							data[2] = "";
							data[3] = project.note;
							if(0 > putCSV(writer, data, COLS_LIST, null))
								return -1;
							count++;
							list_t = Main.db.getTasks(project.client, project.project, false);
							for(DatTask task : list_t)
							{
								if(task.client.equals(project.client) && task.project.equals(project.project))
								{
									data[0] = task.client;
									data[1] = task.project;
									data[2] = task.task;
									data[3] = task.note;
									if(0 > putCSV(writer, data, COLS_LIST, null))
										return -1;
									count++;
								}
							}
						}
					}
				}
				writer.close();
			} 
			catch (Throwable e) 
			{
				Main.errorThrowable = e;
				Main.errorMessage = "exportCSV";
				return -1;
			}
			return 0;
		}

		/**
		 * Writes the full DAT backup in the order importDAT expects: clients with their projects
		 * and tasks, client-less projects, client-less tasks, then all times, the app preferences
		 * as S lines and the Timer preferences as Q lines. It returns the last offset from the
		 * client, project and task steps, or -1 on an exception.
		 */
		public static int exportDAT(Activity act, String fileName)
		{
			Vector<DatTime> list = Main.db.getTimes(null, null, null, 0, 0, 0, false);
			count = 0;
			try 
			{
				if(0 > fileName.indexOf('.'))
					fileName += DEFAULT_EXTENSION;
				Main.fileName = fileName;
				BufferedWriter writer = new BufferedWriter(new FileWriter(getExportFile(fileName)));

				int offset;
				// Each step runs only if the previous one succeeded. A failure skips the times but
				// still writes the preferences, and the result is then -1.
				offset = exportClients(writer);
				if(0 <= offset)
					offset = exportProjects(writer, "");
				if(0 <= offset)
					offset = exportTasks(writer, "", "");
				if(0 <= offset)
				{
					for(DatTime time : list)
					{
						// The entry being written is kept as the error message, so a failure
						// points at the entry that caused it.
						Main.errorMessage = "fromDate=" + time.fromDate + " fromTime=" + time.fromTime;
						writer.append(String.valueOf(time.fromDate));
						writer.append('\t');
						writer.append(String.valueOf(time.fromTime));
						writer.append('\t');
						writer.append(String.valueOf(time.toTime));
						writer.append('\t');
						writer.append(String.valueOf(time.pause));
						writer.append('\t');
						writer.append(String.valueOf(time.type));
						writer.append('\t');
						writer.append(time.client);
						writer.append('\t');
						writer.append(time.project);
						writer.append('\t');
						writer.append(time.task);
						writer.append('\t');
						writer.append(time.note.replace("\n", "\\"));
						writer.append('\t');
						writer.append(String.valueOf(time.hours));
						writer.append('\t');
						writer.append(String.valueOf(time.amount1));
						writer.append('\t');
						writer.append(String.valueOf(time.amount2));
						writer.append('\t');
						writer.append(String.valueOf(time.amount3));
						writer.append('\t');
						writer.append(String.valueOf(time.mlgeStart));
						writer.append('\t');
						writer.append(String.valueOf(time.mlgeStop));
						writer.append('\t');
						writer.append(String.valueOf(time.distance));
						writer.append('\t');
						writer.append(String.valueOf(time.status));
						writer.append('\t');
						writer.append(String.valueOf(time.minutes));
						writer.append('\t');
						writer.append(String.valueOf(time.rowid));
						writer.newLine();
						count++;
					}
				}
				SharedPreferences prefs = Main.main.getSharedPreferences("com.zalsara.hours", Context.MODE_PRIVATE);
				Map<String, ?> keys = prefs.getAll();
				for(Map.Entry<String, ?> entry : keys.entrySet())
				{
					writer.append('S');
					writer.append('\t');
					// The type letter comes from the value's class. A null stored value would
					// throw here and end the export with -1.
					writer.append(entry.getValue().getClass().getSimpleName().substring(0, 1));
					writer.append('\t');
					writer.append(entry.getKey());
					writer.append('\t');
					writer.append(entry.getValue().toString());
					writer.newLine();
					count++;
				}
				// Timer values can hold whole IIF header lines with tabs, so tabs are written as
				// <TAB> to keep the line splittable.
				prefs = Main.main.getSharedPreferences(TIMER_SETTINGS, Context.MODE_PRIVATE);
				keys = prefs.getAll();
				for(Map.Entry<String, ?> entry : keys.entrySet())
				{
					writer.append('Q');
					writer.append('\t');
					writer.append(entry.getValue().getClass().getSimpleName().substring(0, 1));
					writer.append('\t');
					writer.append(entry.getKey());
					writer.append('\t');
					writer.append(entry.getValue().toString().replace("\t", "<TAB>"));
					writer.newLine();
					count++;
				}
				writer.close();
				// Still negative when a client, project or task step failed, even though the file
				// was completed.
				return offset;
			} 
			catch (Throwable e) 
			{
				Main.errorThrowable = e;
				return -1;
			}
		}

		/**
		 * Writes a C line for every client returned by the database, each followed by that
		 * client's projects and tasks. Returns 0, or -1 on the first failure.
		 */
		public static int exportClients(BufferedWriter writer)
		{
			Vector<DatClient> list = Main.db.getClients(true, 0);
			try 
			{
				for(DatClient client : list)
				{
					Main.errorMessage = "client=" + client.client;
					writer.append('C');
					writer.append('\t');
					writer.append(client.client);
					writer.append('\t');
					writer.append(client.recentProject);
					writer.append('\t');
					writer.append(client.recentProject2);
					writer.append('\t');
					writer.append(String.valueOf(client.state));
					writer.append('\t');
					writer.append(client.note.replace("\n", "\\"));
					writer.append('\t');
					writer.append(String.valueOf(client.rate));
					writer.append('\t');
					writer.append(String.valueOf(client.timeCreated));
					writer.append('\t');
					writer.append(String.valueOf(client.timeUsed));
					writer.append('\t');
					writer.append(String.valueOf(client.rowid));
					writer.newLine();
					count++;

					// A failing nested export ends this loop too.
					if(0 > exportProjects(writer, client.client))
						return -1;
				}
			} 
			catch (Throwable e) 
			{
				Main.errorThrowable = e;
				return -1;
			}
			return 0;
		}

		/**
		 * Writes a P line for each project whose client equals the given name exactly, each
		 * followed by its tasks. An empty name selects the projects without a client.
		 */
		public static int exportProjects(BufferedWriter writer, String client)
		{
			Vector<DatProject> list = Main.db.getProjects(client, true);
			try 
			{
				// Rows whose client differs from the requested one are skipped.
				for(DatProject project : list)
					if(project.client.equals(client))
					{
						Main.errorMessage = "client=" + project.client + " project=" + project.project;
						writer.append('P');
						writer.append('\t');
						writer.append(project.client);
						writer.append('\t');
						writer.append(project.project);
						writer.append('\t');
						writer.append(project.recentTask);
						writer.append('\t');
						writer.append(String.valueOf(project.state));
						writer.append('\t');
						writer.append(project.note.replace("\n", "\\"));
						writer.append('\t');
						writer.append(String.valueOf(project.recentMileage));
						writer.append('\t');
						writer.append(String.valueOf(project.rate));
						writer.append('\t');
						writer.append(String.valueOf(project.rowid));
						writer.newLine();
						count++;

						if(0 > exportTasks(writer, project.client, project.project))
							return -1;
					}
			} 
			catch (Throwable e) 
			{
				Main.errorThrowable = e;
				return -1;
			}
			return 0;
		}

		/**
		 * Writes a T line for each task whose client and project equal the given names exactly.
		 * Empty names select the tasks without a client or project.
		 */
		public static int exportTasks(BufferedWriter writer, String client, String project)
		{
			Vector<DatTask> list = Main.db.getTasks(client, project, true);
			try 
			{
				for(DatTask task : list)
					if(task.client.equals(client) && task.project.equals(project))
					{
						Main.errorMessage = "client=" + task.client + " project=" + task.project + " task=" + task.task;
						writer.append('T');
						writer.append('\t');
						writer.append(task.client);
						writer.append('\t');
						writer.append(task.project);
						writer.append('\t');
						writer.append(task.task);
						writer.append('\t');
						writer.append(String.valueOf(task.state));
						writer.append('\t');
						writer.append(task.note.replace("\n", "\\"));
						writer.append('\t');
						writer.append(String.valueOf(task.recentDistance));
						writer.append('\t');
						writer.append(String.valueOf(task.rate));
						writer.append('\t');
						writer.append(String.valueOf(task.rowid));
						writer.newLine();
						count++;
					}
			} 
			catch (Throwable e) 
			{
				Main.errorThrowable = e;
				return -1;
			}
			return 0;
		}

		/**
		 * Writes an HTML table of totals with a header row and one row per total, each followed
		 * recursively by its nested totals. It returns the sum of writeTotal results, which is 0
		 * on success, or -1 on an exception.
		 */
		public static int exportTotals(Activity act, String title, String fileName, Vector<DatTotal> list)
		{
			try
			{
				FileOutputStream out = new FileOutputStream(getExportFile(fileName));
				BufferedWriter writer = new BufferedWriter(new FileWriter(out.getFD()));

				Html html = new Html(title);
				html.createH1(title);
				Html table = html.createTable(Html.HTML_HIDE_EMPTY_CELLS);

				int level = 0;

				count = 0;
				// count is reset and then numbers the rows created by writeTotal.
				Html row = table.createTR(0);
				row.createTD(Html.HTML_LEFT, "<b>" + Main.res.getString(R.string.client) + "</b>");
				row.createTD(Html.HTML_LEFT, "<b>" + Main.res.getString(R.string.project) + "</b>");
				row.createTD(Html.HTML_LEFT, "<b>" + Main.res.getString(R.string.task) + "</b>");
				row.createTD(Html.HTML_LEFT, "<b>" + Main.res.getString(R.string.hours) + "</b>");
				row.createTD(Html.HTML_LEFT, "<b>" + Main.res.getString(R.string.distance) + "</b>");
				row.createTD(Html.HTML_LEFT, "<b>" + Main.amount1 + "</b>");
				row.createTD(Html.HTML_LEFT, "<b>" + Main.amount2 + "</b>");
				row.createTD(Html.HTML_LEFT, "<b>" + Main.amount3 + "</b>");
				row.createTD(Html.HTML_LEFT, "<b>" + Main.res.getString(R.string.billable) + "</b>");				

				int res = 0;
				for(DatTotal total : list)
				{
					// The first total fixes the level. Later totals at a deeper level are skipped
					// here, because writeTotal already writes them under their parent.
					if(level == 0)
						level = total.level;
					else if(total.level > level)
						continue;

					res += writeTotal(table, total);
				}
				html.write(writer);
				writer.close();
				out.close();

				return res;
			} 
			catch (Throwable e) 
			{
				Main.errorThrowable = e;
				Main.errorMessage = "exportTotals";
				return -1;
			}
		}

		/**
		 * Writes an HTML page listing every time of one total's client, project or task in the
		 * date range. After the list comes a table of the total's sub-totals. Blank names in the
		 * total act as no filter. Returns the number of time rows written, or -1 on an exception.
		 */
		public static int exportDetails(Activity act, String title, String fileName, DatTotal total, int fromDate, int toDate, int billable)
		{
			int cnt = 0;
			try
			{
				FileOutputStream out = new FileOutputStream(getExportFile(fileName));
				BufferedWriter writer = new BufferedWriter(new FileWriter(out.getFD()));

				Html html = new Html(title);
				html.createH1(title);
				Html table = html.createTable(Html.HTML_SHOW_EMPTY_CELLS);

				DatClient client = null;
				// An empty client, project or task name is passed as null, which leaves that name
				// unfiltered.
				Vector<DatTime> list = Main.db.getTimes(total.client.length() > 0 ? total.client : null, total.project.length() > 0 ? total.project : null, total.task.length() > 0 ? total.task : null, fromDate, toDate, billable, Main.condenseDaily);
				for(DatTime time : list)
				{
					// Entries whose total is not -1 start a new day section, with a spacer row and
					// a heading that holds the long date and both day totals. count restarts at 0,
					// so row numbering begins again for each day.
					if(time.total != -1)
					{
						count = 0;
						table.createTR(0).createTH(Html.HTML_EMPTY, 11);
						Html row = table.createTR(0);
						row.createTH(Format.formatDateLong(time.fromDate), 7);
						row.createTH(Html.HTML_RIGHT, time.total2 == 0 ? "" : Format.formatMinutes(time.total2));
						row.createTH(Html.HTML_RIGHT, time.total == 0 ? "" : Format.formatMinutes(time.total));		
					}
					Html row = table.createTR(count++);
					row.createTD(Format.formatDate(time.fromDate));
					row.createTD(Format.formatTime(time.fromTime));
					row.createTD(Format.formatTime(time.toTime));
					row.createTD(Html.HTML_RIGHT, String.valueOf(time.pause));
					row.createTD(time.client);
					row.createTD(time.project);
					row.createTD(time.task);
					String hours = Format.formatMinutes(time.minutes);
					// Travel time goes into the first of the two duration columns and other types
					// into the second, so the two kinds appear in separate columns.
					if(time.type == DatTime.TYPE_TRAVEL)
					{
						row.createTD(Html.HTML_RIGHT, hours);
						row.createTD("");
					}
					else
					{
						row.createTD("");
						row.createTD(Html.HTML_RIGHT, hours);						
					}
					// Labels collect in s and values in value, kept line for line with <br>. first
					// tells whether a separator is needed before the next label.
					StringBuffer s = new StringBuffer();
					StringBuffer value = new StringBuffer();		
					boolean first = true;
					if(time.mlgeStart != 0)
					{
						s.append(Main.res.getString(R.string.mileStart));
						s.append(":");
						value.append(Format.formatDecimal(time.mlgeStart, Main.decimalsMileage));
						first = false;
					}
					if(time.mlgeStop != 0)
					{
						if(first)
							first = false;
						else
						{
							s.append("<br>");
							value.append("<br>");
						}
						s.append(Main.res.getString(R.string.mileStop));
						s.append(":");
						value.append(Format.formatDecimal(time.mlgeStop, Main.decimalsMileage));
					}
					if(time.distance != 0)
					{
						if(first)
							first = false;
						else
						{
							s.append("<br>");
							value.append("<br>");
						}
						s.append(Main.res.getString(R.string.distance));
						s.append(":");
						value.append(Format.formatDecimal(time.distance, Main.decimalsDistance));
					}
					// sum of the amounts that share the mileage precision, compared with the distance below
					long distSum = 0;
					if(time.amount1 != 0)
					{
						if(first)
							first = false;
						else
						{
							s.append("<br>");
							value.append("<br>");
						}
						s.append(Main.amount1);
						s.append(":");
						value.append(Format.formatDecimal(time.amount1, Main.decimalsAmount1));
						if(Main.decimalsAmount1 == Main.decimalsMileage)
							distSum += time.amount1;
					}
					if(time.amount2 != 0)
					{
						if(first)
							first = false;
						else
						{
							s.append("<br>");
							value.append("<br>");
						}
						s.append(Main.amount2);
						s.append(":");
						value.append(Format.formatDecimal(time.amount2, Main.decimalsAmount2));
						if(Main.decimalsAmount2 == Main.decimalsMileage)
							distSum += time.amount2;
					}
					if(time.amount3 != 0)
					{
						if(first)
							first = false;
						else
						{
							s.append("<br>");
							value.append("<br>");
						}
						s.append(Main.amount3);
						s.append(":");
						value.append(Format.formatDecimal(time.amount3, Main.decimalsAmount3));
						if(Main.decimalsAmount3 == Main.decimalsMileage)
							distSum += time.amount3;
					}
					// Amounts that use the mileage decimals are summed and compared with the
					// distance. For example, distance 120 against amounts of 100 adds a difference
					// line showing 20. The line is shown only when both sides are nonzero and
					// differ.
					if(distSum != 0 && time.distance != 0 && distSum != time.distance)
					{
						s.append("<br>");
						value.append("<br>");
						s.append(Main.res.getString(R.string.difference));
						s.append(":");
						value.append(Format.formatDecimal(time.distance - distSum, Main.decimalsDistance));
					}

					if(null == client || !client.client.equals(time.client))
						client = Main.db.getClient(time.client);
					if(time.status > 0 && null != client && client.rate > 0)
					{
						if(first)
							first = false;
						else
						{
							s.append("<br>");
							value.append("<br>");
						}
						// Billable amount is rate times minutes over 60, as in exportCSV. It is
						// shown only for a positive status and a client with a positive rate.
						long amount = client.rate * time.minutes/60;
						s.append(Main.res.getString(R.string.billable));
						s.append(":");
						value.append(Format.formatDecimal(amount, Main.decimalsRate));
					}
					// The note goes only into the label column, with its newlines turned into <br>
					// breaks.
					if(time.note.length() > 0)
					{
						if(!first)
							s.append("<br>");
						s.append(time.note.replaceAll("\n", "<br>"));
					}
					row.createTD(s.toString());
					row.createTD(Html.HTML_RIGHT, value.toString());
					cnt++;
				}
				html.createH2(Main.res.getString(R.string.totals));
				table = html.createTable(Html.HTML_SHOW_EMPTY_CELLS);
				Html row = table.createTR(0);
				// The first column header follows the total's own level: 0 for client, 1 for
				// project, 2 for task.
				switch(total.level)
				{
					case 0:
						row.createTH(Main.res.getString(R.string.client));
						break;
					case 1:
						row.createTH(Main.res.getString(R.string.project));
						break;
					case 2:
						row.createTH(Main.res.getString(R.string.task));
						break;
				}
				row.createTH(Main.res.getString(R.string.hours));
				row.createTH(Main.res.getString(R.string.billable2));
				row.createTH(Main.res.getString(R.string.rate));
				row.createTH(Main.amount1);
				row.createTH(Main.amount2);
				row.createTH(Main.amount3);

				row.createTH(Main.res.getString(R.string.distance));
				row.createTH(Main.res.getString(R.string.billable));
				for(DatTotal total2 : total.list)
				{
					// Only sub-totals at most one level below the total get a row. Their first
					// cell shows the client, project or task name for levels 1, 2 and 3.
					if(total2.level <= total.level + 1)
					{
						row = table.createTR(0);
						switch(total2.level)
						{
							case 1:
								row.createTD(total2.client);
								break;
							case 2:
								row.createTD(total2.project);
								break;
							case 3:
								row.createTD(total2.task);
								break;
						}
						row.createTD(Html.HTML_RIGHT, Format.formatMinutes(total2.total));
						row.createTD(Html.HTML_RIGHT, total2.total2 == 0 ? "" : Format.formatMinutes(total2.total2));
						row.createTD(Html.HTML_RIGHT, total2.rate == 0 ? "" : Main.currencySymbol + " " + Format.formatDecimal(total2.rate, Main.decimalsRate));
						row.createTD(Html.HTML_RIGHT, total2.amount1 == 0 ? "" : Format.formatDecimal(total2.amount1, Main.decimalsAmount1));
						row.createTD(Html.HTML_RIGHT, total2.amount2 == 0 ? "" : Format.formatDecimal(total2.amount2, Main.decimalsAmount2));
						row.createTD(Html.HTML_RIGHT, total2.amount3 == 0 ? "" : Format.formatDecimal(total2.amount3, Main.decimalsAmount3));
						row.createTD(Html.HTML_RIGHT, total2.distance == 0 ? "" : Format.formatDecimal(total2.distance, Main.decimalsDistance));
						row.createTD(Html.HTML_RIGHT, total2.amountBillable == 0 ? "" : Main.currencySymbol + " " + Format.formatDecimal(total2.amountBillable, Main.decimalsRate));						
					}
				}
				html.write(writer);
				writer.close();
				out.close();

				// cnt counts only time rows, not day headings or total rows.
				return cnt;
			} 
			catch (Throwable e) 
			{
				e.printStackTrace();
				Main.errorThrowable = e;
				Main.errorMessage = "exportDetails";
				return -1;
			}
		}

		/**
		 * Adds one table row for a total, then recurses into its nested totals, so nested totals
		 * follow their parent depth-first. It always returns 0, since it only sums the results of
		 * its own recursive calls.
		 */
		public static int writeTotal(Html table, DatTotal total) throws Throwable
		{
			int res = 0;

			Html row = table.createTR(count++);
			// Only the innermost filled name is shown. For example, a total with client A, project
			// B and no task shows only B, in the project column.
			row.createTD(Html.HTML_LEFT, total.project.length() > 0 ? "" : total.client);
			row.createTD(Html.HTML_LEFT, total.task.length() > 0 ? "" : total.project);
			row.createTD(Html.HTML_LEFT, total.task);
			row.createTD(Html.HTML_RIGHT, Format.formatMinutes(total.total));
			row.createTD(Html.HTML_RIGHT, total.distance == 0 ? "" : Format.formatDecimal(total.distance, Main.decimalsDistance));
			row.createTD(Html.HTML_RIGHT, total.amount1 == 0 ? "" : Format.formatDecimal(total.amount1, Main.decimalsAmount1));
			row.createTD(Html.HTML_RIGHT, total.amount2 == 0 ? "" : Format.formatDecimal(total.amount2, Main.decimalsAmount2));
			row.createTD(Html.HTML_RIGHT, total.amount3 == 0 ? "" : Format.formatDecimal(total.amount3, Main.decimalsAmount3));
			String billable = "";
			if(total.amountBillable > 0)
				billable = Main.currencySymbol + " " + Format.formatDecimal(total.amountBillable, Main.decimalsRate);
			row.createTD(Html.HTML_RIGHT, billable);

			// Totals without a nested list end the recursion.
			if(null != total.list)
			{
				for(DatTotal tot : total.list)
				{
					res += writeTotal(table, tot);
				}
			}

			return res;
		}

		/**
		 * Reads the employee names that importIIF saved as emp1, emp2 and so on, stopping at the
		 * first empty slot. Main.idxEmployee is set to the zero-based position of
		 * Main.exportEmployee, or 0 when that name is missing. Main.listEmployees is set to null
		 * when there are no names, and the same value is returned.
		 */
		public static String[] getEmployees(Activity act)
		{
			String value;
			Vector<String> list = new Vector<String>();
			Main.idxEmployee = 0;
			SharedPreferences settings = act.getSharedPreferences(TIMER_SETTINGS, Context.MODE_PRIVATE);
			for(int i = 1; true; i++)
			{
				value = settings.getString("emp" + i, "");
				if(0 == value.length())
					break;
				list.add(value);
				// With emp1 "X" and emp2 "Y" and exportEmployee "Y", idxEmployee becomes 1.
				if(Main.exportEmployee.equals(value))
					Main.idxEmployee = i - 1;
			}
			if(0 == list.size())
				Main.listEmployees = null;
			else
			{
				Main.listEmployees = new String[list.size()];
				list.copyInto(Main.listEmployees);
			}
			return Main.listEmployees;
		}

		/**
		 * Column titles of the time CSV. exportCSV replaces entries 10 to 12 with the configured
		 * amount names before writing them.
		 */
		private static final String[] headerTime = 
		{
			"Date",
			"From",
			"To",
			"Pause",
			"Minutes",
			"Billable",
			"Client",
			"Project",
			"Task",
			"Note",
			"Amount1",
			"Amount2",
			"Amount3",
			"Distance",
			"MlgeStart",
			"MlgeStop",
			"Billable Amount",
			"Notes",
		};

		private static final int COLS_TIME = headerTime.length;

		/**
		 * Reads one CSV record into data and returns its field count. It returns -1 at end of
		 * file, -3 when the file ends inside a quoted field, and -2 on an exception. An empty line
		 * gives 0. A quoted field may span lines, and its line breaks become newline characters.
		 * data must have a slot for every field of the record.
		 */
		public static int getCSV(BufferedReader reader, String[] data) 
		{
			try 
			{
				line = reader.readLine();
				if(line == null)
					return -1;
				int lastpos = line.length()-1;
				lines++;
				// This local count shadows the static record counter, so parsing does not change
				// the import's count.
				int count = 0, ofs = 0;
				int i = 0, end = 0;
				boolean quoted = false;
				String s = "";
				for( ; i <= lastpos; i++)
				{
					// A quote outside a quoted field opens one, and the field text then starts
					// after the quote. Inside a quoted field, a quote not followed by another
					// marks where the field's text ends.
					if(line.charAt(i) == charStr)
					{
						if(quoted)
						{
							// a doubled quote inside a quoted field stands for one quote
							if(i < lastpos && line.charAt(i+1) == charStr)
							{
								s += line.substring(ofs, i);
								// Text up to the first quote is added, and parsing resumes at the
								// second quote, which becomes part of the next piece. For example,
								// "a""b" yields a"b.
								ofs = i++ + 1;
							}
							else
							{
								end = i;
								quoted = false;
							}
						}
						else
						{
							ofs = i+1;
							quoted = true;
						}
					}
					if(quoted && i == lastpos)
					{
						// quoted field continues on the next non-empty line
						s += line.substring(ofs, end > 0 ? end : i+1);
						// Each empty line skipped inside the quoted field still adds a newline, so
						// blank lines are kept.
						do
						{
							s += "\n";
							line = reader.readLine();
							if(line == null)
								return -3;
						}while((lastpos = line.length()-1) < 0);
						// Restarts the scan at the start of the new line. Continuation lines are
						// not added to lines.
						i = -1;
						ofs = end = 0;				
					}
					else if(line.charAt(i) == charSep && !quoted || i == lastpos)
					{
						// On the last character, the index moves past it so the substring includes
						// it. A line ending in a separator therefore yields no empty last field,
						// for example "a," gives one field.
						if(i == lastpos && line.charAt(i) != charSep)
							i++;
						s += line.substring(ofs, end > 0 ? end : i); 
						data[count++] = s;
						ofs = i+1;
						// Spaces after a separator are skipped, so "a, b" yields "b" as the second
						// field.
						while(ofs < lastpos && line.charAt(ofs) == ' ')
						{
							ofs++;
							i++;
						}
						s = "";
						end = 0;
					}
				}
				// Count of fields stored in data, which the callers use to know how far data is
				// valid.
				return count;
			} 
			catch (Throwable e) 
			{
				Main.errorThrowable = e;
				Main.errorMessage = "getCSV";
				return -2;
			}
		}

		/**
		 * Writes values[0..cols-1] as one CRLF-terminated line and returns cols, or -2 on an
		 * exception. With chartype null every column is treated as text. Otherwise only columns
		 * marked true are quoted, and the rest are written unchanged.
		 */
		public static int putCSV(BufferedWriter writer, String[] values, int cols, boolean[] chartype)
		{
			try
			{
				for(int i = 0; i < cols; i++)
				{
					if(i > 0)
						writer.write(charSep);
					if(null == chartype || chartype[i] == true)
					{
						// A value is quoted only if it contains a quote, the separator or a
						// newline.
						boolean escape = values[i].indexOf(charStr) >= 0 || values[i].indexOf(charSep) >= 0 || values[i].indexOf('\n') >= 0;
						if(escape)
							writer.write(charStr);
						int ofs = 0, idx;
						// Each quote is written once as part of the text and once more on its own,
						// which doubles it. For example, a"b becomes a""b inside the surrounding
						// quotes.
						while(0 <= (idx = values[i].indexOf(charStr, ofs)))
						{
							writer.write(values[i].substring(ofs, ++idx));
							writer.write(charStr);
							ofs = idx;

						}
						// Trailing spaces are dropped, but only from the text after the last
						// quote.
						int end = values[i].length();
						while(end > ofs && end > 0 && values[i].charAt(end-1) == ' ')
							end--;
						if(end > ofs)
							writer.write(values[i].substring(ofs, end));
						if(escape)
							writer.write(charStr);
					}
					else
						writer.write(values[i]);
				}
				writer.write("\r\n");
				return cols;
			}
			catch (Throwable e) 
			{
				Main.errorThrowable = e;
				Main.errorMessage = "putCSV";
				return -2;
			}
		}

		/**
		 * Resolves an import file name. An absolute path is used as given. Otherwise the file is
		 * looked for directly in external storage, and then in the export directory, which may be
		 * absolute or relative to storage. Main.dirName is left as the directory used. When
		 * exportDir is empty and the file is not in storage, the storage path is returned even
		 * though no file exists there.
		 */
		public static File getImportFile(String fileName) 
		{
			if(fileName.charAt(0) == File.separatorChar)
			{
				Main.dirName = "";
				return new File(fileName);
			}

			Main.dirName = Environment.getExternalStorageDirectory().toString();
			File result = new File(Main.dirName, fileName);
			// A file found directly in the storage root wins over one in the export directory.
			if(result.isFile())
				return result;

			if(Main.exportDir.length() > 0)
			{
				if(Main.exportDir.charAt(0) == File.separatorChar)
					Main.dirName = Main.exportDir;
				else
					Main.dirName += "/" + Main.exportDir;
				result = new File(Main.dirName, fileName);
			}
			return result;
		}

		/**
		 * Builds the export file path the same way as getImportFile, but without checking for an
		 * existing file. The export directory is created when one is configured. The absolute path
		 * is stored in Main.exportPath.
		 */
		public static File getExportFile(String fileName) 
		{
			File result = null;
			Main.dirName = "";
			if(fileName.charAt(0) == File.separatorChar)
				result = new File(fileName);
			else
			{
				Main.dirName = Environment.getExternalStorageDirectory().toString();
				if(Main.exportDir.length() > 0)
				{
					if(Main.exportDir.charAt(0) == File.separatorChar)
						Main.dirName = Main.exportDir;
					else
						Main.dirName += "/" + Main.exportDir;
					File dir = new File(Main.dirName);
					// mkdirs creates any missing parent folders, and its result is not checked, so
					// a failure only shows when the file is opened.
					dir.mkdirs();
				}

				result = new File(Main.dirName, fileName);
			}
			Main.exportPath = result.getAbsolutePath();
			return result;
		}

		/**
		 * Builds a plain-text summary of one time entry. It also fills emailTo with the client's
		 * note lines that contain '@', joined by commas. Rate and amount lines appear only for a
		 * nonzero status and a client with a positive rate.
		 */
		public static String getTextItem(DatTime time)
		{
			StringWriter writer = new StringWriter();		
			emailTo = "";
			writer.write("Project: ");
			writer.write(time.project);
			writer.write("\n");
			writer.write("Task:    ");
			writer.write(time.task);
			writer.write("\n");
			writer.write("Date:    ");
			writer.write(Format.formatDateLong(time.fromDate));
			writer.write("\n");
			writer.write("From:    ");
			writer.write(Format.formatTime(time.fromTime));
			writer.write("\n");
			writer.write("To:      ");
			writer.write(Format.formatTime(time.toTime));
			writer.write("\n");
			if(time.pause > 0)
			{
				writer.write("Pause:   ");
				writer.write(Format.formatMinutes(time.pause));
				writer.write("\n");
			}
			writer.write("Hours:   ");
			writer.write(Format.formatMinutes(time.minutes));
			writer.write("\n");
			DatClient c = Main.db.getClient(time.client);
			if(null != c)
			{
				// lines of the client note containing '@' are taken as mail recipients
				String[] items = c.note.split("\n");
				for(String value : items)
				{
					if(value.contains("@"))
					{
						if(emailTo.length() == 0)
							emailTo = value;
						else
							emailTo += "," + value;
					}
				}
				// The amount is rate times minutes over 60, plus each amount flagged as billable.
				// For example, rate 6000 for 45 minutes gives 4500, and 5000 when amount1 is 500
				// and billableAmount1 is set.
				if(time.status != 0 && c.rate > 0)
				{
					long amount = c.rate * time.minutes/60;
					if(Main.billableAmount1)
						amount += time.amount1;
					if(Main.billableAmount2)
						amount += time.amount2;
					if(Main.billableAmount3)
						amount += time.amount3;
					writer.write("Rate:    ");
					writer.write(Format.formatDecimal(c.rate, Main.decimalsRate));
					writer.write("\n");
					writer.write("Amount:  ");
					writer.write(Main.currencySymbol);
					writer.write(" ");
					writer.write(Format.formatDecimal(amount, Main.decimalsRate));
					writer.write("\n");
				}
			}
			if(time.amount1 != 0)
			{
				writer.write(Main.amount1);
				writer.write(": ");
				writer.write(Format.formatDecimal(time.amount1, Main.decimalsAmount1));
				writer.write("\n");
			}
			if(time.amount2 != 0)
			{
				writer.write(Main.amount2);
				writer.write(": ");
				writer.write(Format.formatDecimal(time.amount2, Main.decimalsAmount2));
				writer.write("\n");
			}
			if(time.amount3 != 0)
			{
				writer.write(Main.amount3);
				writer.write(": ");
				writer.write(Format.formatDecimal(time.amount3, Main.decimalsAmount3));
				writer.write("\n");
			}
			if(time.distance != 0)
			{
				writer.write(Main.res.getString(R.string.distance));
				writer.write(": ");
				writer.write(Format.formatDecimal(time.distance, Main.decimalsDistance));
				writer.write("\n");
			}
			if(time.note.length() > 0)
			{
				writer.write(time.note);
				writer.write("\n");
			}
			return writer.toString();
		}
	}
