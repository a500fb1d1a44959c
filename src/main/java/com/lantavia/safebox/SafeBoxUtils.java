/*
 * Static helpers and process-wide state: the open SQLite database and the current account's
 * username, password MD5 and password. Most of the code keeps a Files table that mirrors a remote
 * tree. importDataEntry turns one JSON listing entry into a delete or an insert, insertFileRecord
 * also inserts every implied parent folder, and the query methods return cursors that
 * cursorToFiles turns into FileEntry vectors. database has to be assigned before any query, insert
 * or table helper runs.
 */
package com.lantavia.safebox;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import java.io.File;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import browser.FileEntry;
import transfer.TransferInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class SafeBoxUtils {

  /**
   * Not assigned in this class; every query, insert and table helper dereferences it with no null
   * check.
   */
  public static SQLiteDatabase database;
  public static String passwordMask = "**********";
  public static String username = "";
  public static String passwordMd5 = "";
  public static String accountPassword = "";
  private static String lastValue = "";

  public static String userAgent = "SAFEBOX-USER-AGENT";

  private static String cachedLogin = "";
  private static String cachedPath = "";

  public static String trialToken = "";
  public static String trialAccount = "";

  private static Logger logger = Logger.getInstance();

  /**
   * Computed once at class load, as the 32-character lowercase hex MD5 of a fixed string.
   */
  public static final String md5Key = md5Hex("LEFCJTJ");

  private static char forbiddenChars[] = { '>', '<', '/', '?', '\\', ':', '*',
      '|', '"', '+', '&' };

  /**
   * Replaces one character at a time, e.g. "a/b:c?" becomes "a_b_c_"; a null name throws
   * NullPointerException on the first replace.
   */
  public static String sanitizeFileName(String name) {
    for (int i = 0; i < forbiddenChars.length; i++) {
      name = name.replace(forbiddenChars[i], '_');
    }
    return name;

  }

  /**
   * True when at least one network named WIFI or MOBILE is both connected and available; other
   * network types are ignored, and a missing ConnectivityManager gives false.
   */
  public static boolean isNetworkAvailable(Activity targetActivity) {

    ConnectivityManager cm = (ConnectivityManager) targetActivity
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    boolean result = false;

    if (cm != null) {
      NetworkInfo[] netInfo = cm.getAllNetworkInfo();

      for (NetworkInfo ni : netInfo) {
        if (ni.getTypeName().equalsIgnoreCase("WIFI")
            || ni.getTypeName().equalsIgnoreCase("MOBILE")) {

          if (ni.isConnected() && ni.isAvailable()) {
            result = true;
          }
        }
      }
    }

    return result;
  }

  /**
   * A null list or an out-of-range position is ignored, e.g. position 5 in a list of 5 rows does
   * nothing.
   */
  public static void scrollToPosition(ListView listView, int position) {

    if (listView == null || position < 0 || position >= listView.getCount()) {
      return;
    }

    listView.setSelection(position);

  }


  /**
   * Hashes the bytes in the platform default charset and writes each digest byte as two lowercase
   * hex digits, giving 32 characters; without MD5 support the result is an empty string.
   */
  public static String md5Hex(String in) {

    String retString = "";
    MessageDigest digest;

    try {
      digest = MessageDigest.getInstance("MD5");
      digest.reset();
      digest.update(in.getBytes());
      byte a[] = digest.digest();
      int len = a.length;

      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < len; ++i) {
        sb.append(String.format("%02x", a[i]));
      }
      retString = sb.toString();

    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }

    return retString;

  }


  /*
   * Parse the redirect response.
   */
  public static void parseRedirectResponse(String url, TransferInfo tInfo) {

    logger.logInfo("=>");

    // Only URLs starting with one of the two redirect prefixes are parsed. Anything else,
    // including an empty string, sets STATE_ERROR_LOCATION.
    if (url.length() == 0
        || (!url.startsWith("http://safeboxredirect") 
            && !url.startsWith("safeboxlogin://redirect"))) {
      // not a redirect response, so set the unknown error code
      tInfo.state = TransferInfo.STATE_ERROR_LOCATION;
      logger.logError("response.resultCode returned UNKNOWN_ERROR  error code");

    } else {

      final int loc = url.indexOf("#");

      if (loc == -1) {
        // no parameters in the response, so set the unknown error code
        tInfo.state = TransferInfo.STATE_ERROR_LOCATION;
        logger
            .logError("response.resultCode returned UNKNOWN_ERROR  error code");

      } else {

        String qString = url.substring(loc + 1);
        Map<String, String> params = new HashMap<String, String>();

        // A pair without '=' or with an empty value is skipped, a value holding another '=' keeps
        // only the part before it, and a repeated key keeps its last value.
        String pairs[] = qString.split("&");
        for (int i = 0; i < pairs.length; i++) {
          String p[] = pairs[i].split("=");
          if (p.length < 2) {
            continue;
          }
          params.put(p[0], URLDecoder.decode(p[1]));
        }

        // A login key wins over any error key; if passmd5 is absent the label becomes null while
        // the state is still STATE_COMPLETE.
        if (params.containsKey("login")) {

          tInfo.fileName = params.get("login");
          tInfo.label = params.get("passmd5");
          tInfo.state = TransferInfo.STATE_COMPLETE;
          logger.logInfo("response.resultCode returned OK  error code");

        } else {
          if (params.containsKey("error")) {
            String error = params.get("error");

            if (error.equals("pending")) {
              // Each known error value gets its own numeric state, named by the log line beside
              // it; any other value falls through to STATE_ERROR_LOCATION, and with neither login
              // nor error present the state is left untouched.
              tInfo.state = 12;
              logger
                  .logError("response.resultCode returned PENDING error code");

            } else if (error.equals("already_exists")) {
              tInfo.state = 7;
              logger
                  .logError("response.resultCode returned ALREADY_EXISTS error code");

            } else if (error.equals("user_refused")) {
              tInfo.state = 8;
              logger
                  .logError("response.resultCode returned USER_REFUSED error code");

            } else if (error.equals("wrong_email")) {
              tInfo.state = 9;
              logger
                  .logError("response.resultCode returned WRONG_EMAIL error code");

            } else if (error.equals("long_name")) {
              tInfo.state = 10;
              logger
                  .logError("response.resultCode returned LONG_NAME error code");

            } else if (error.equals("wrong_login")) {
              tInfo.state = 11;
              logger
                  .logError("response.resultCode returned WRONG_LOGIN error code");

            } else {
              tInfo.state = TransferInfo.STATE_ERROR_LOCATION;
              logger
                  .logError("response.resultCode returned UNKNOWN_ERROR error code");

            }
          }

        }
      }
    }

    logger.logInfo("<=");
  }

  public static boolean isValidEmail(String email) {

    if (email.length() == 0) {
      return false;
    }

    boolean isValid = false;

    String expression = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}"
        + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
        + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+";

    Pattern pattern = Pattern.compile(expression);
    Matcher matcher = pattern.matcher(email);

    if (matcher.matches()) {
      isValid = true;
    }

    return isValid;
  }

  /**
   * Tests the SDK level from the highest threshold down so the first match wins, e.g. SDK 10 fails
   * 14, 12 and 11, meets 9 and returns 48; anything below 7 gives 46.
   */
  public static int getAndroidVersionCode() {

    int rc = 0;

    if (android.os.Build.VERSION.SDK_INT >= 14) {
      rc = 51;
    } else if (android.os.Build.VERSION.SDK_INT >= 12) {
      rc = 50;
    } else if (android.os.Build.VERSION.SDK_INT >= 11) {
      rc = 49;
    } else if (android.os.Build.VERSION.SDK_INT >= 9) {
      rc = 48;
    } else if (android.os.Build.VERSION.SDK_INT >= 7) {
      rc = 47;
    } else {
      rc = 46;
    }

    return rc;
  }

  /** Recursively delete the contents of a directory, returning the number of deleted entries */
  static int deleteDirectoryContents(File dir) {

    // Only the contents are removed and dir itself remains; null or a non-directory gives 0.
    if (dir == null || !dir.isDirectory()) {
      return 0;
    }
    int deletedFiles = 0;

    try {
      // listFiles gives null on an I/O error; the resulting exception, like any other, is caught
      // below and the count reached so far is returned.
      for (File child : dir.listFiles()) {

        // first delete subdirectories recursively
        if (child.isDirectory()) {
          // A subdirectory is emptied before its own delete because File.delete fails on a
          // non-empty directory; nested entries are counted, e.g. a folder holding two files adds
          // 3.
          deletedFiles += deleteDirectoryContents(child);
        }
        // then delete the files and subdirectories in this dir
        if (child.delete()) {
          deletedFiles++;
        }

      }

    } catch (Exception e) {

    }

    return deletedFiles;
  }

  public static void clearWebCache(Context context) {

    deleteDirectoryContents(context.getCacheDir());
    context.deleteDatabase("webview.db");
    context.deleteDatabase("webviewCache.db");

  }

  /*
   * Toggle the keyboard display on/off.
   */
  public static void toggleKeyboard(Activity a) {
    InputMethodManager imgr = (InputMethodManager) a
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    // With SHOW_FORCED the keyboard is shown if hidden and hidden if shown.
    imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

  }

  /**
   * Hide the on-screen keyboard
   */
  public static void hideKeyboard(Activity activity, View view) {
    InputMethodManager imm = (InputMethodManager) activity
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

  }

  /**
   * Query the files at the root level
   */
  public static Cursor queryRootFiles() {

    // LIKE '' matches only an empty parentPath, which is what insertFileRecord stores for
    // top-level names.
    return database.rawQuery(
        "SELECT DISTINCT * FROM Files where parentPath like '' order by fName ;",
        null);

  }


  public static Cursor queryFilesInFolder(String path) {

    // REPLACE puts the escape character before each '%' in path so it matches literally; path is
    // given in parentPath form, e.g. abc/ lists the entries inside abc.
    return database
        .rawQuery(
            "SELECT DISTINCT * FROM Files where parentPath like REPLACE(? ,'%', '\\%') escape '\\'  order by fName ;",
            new String[] { path });

  }

  /**
   * Looks in sqlite_master first so a missing Files table gives 0 instead of an SQL error.
   */
  public static int countFiles() {
    int count = 0;
    // check if the table Files exists
    Cursor crsrFilesTable = database.rawQuery(
        "select DISTINCT tbl_name from sqlite_master where tbl_name = 'Files' ;", null);

    if (crsrFilesTable != null) {
      if (crsrFilesTable.getCount() > 0) {
        Cursor crsrCount = database
            .rawQuery("select count(*) from Files  ;", null);
        crsrCount.moveToFirst();
        count = crsrCount.getInt(0);
        crsrCount.close();
        crsrFilesTable.close();
        return count;
      } else {
        Log.d("change", "table Files  not exists");

      }
    }

    crsrFilesTable.close();

    return count;

  }

  /**
   * Get the files from database which contain the specified text
   */
  public static Cursor searchFilesByPath(String searchText) {

    return database.rawQuery(
        "SELECT DISTINCT * FROM Files where fullPath like ? order by fName ;",
        new String[] { "%"+searchText+"%" });

  }

  /**
   * Convert a database file list result to a collection of files
   */
  public static Vector cursorToFiles(Cursor cursor) {

    Vector items = new Vector(cursor.getCount());
    FileEntry dbItem = null;

    try {

      if (cursor != null) {

        if (cursor.moveToNext()) {

          do {

            dbItem = new FileEntry();

            dbItem.isRemote = true;
            // Each row becomes a remote entry with size 0; isFolder is accepted as "true" or as
            // "1", the value SQLite keeps for a stored boolean true.
            dbItem.path = cursor.getString(cursor.getColumnIndex("fullPath"));
            dbItem.size = 0;

            String dir = cursor.getString(cursor.getColumnIndex("isFolder"));
            if (dir.equals("true") || dir.equals("1")) {
              dbItem.isDirectory = true;
            } else {
              dbItem.isDirectory = false;
            }

            dbItem.name = cursor.getString(cursor.getColumnIndex("fName"));

            String[] deepness = dbItem.path.split("/");

            dbItem.depth = deepness.length;
            dbItem.parentPath = cursor.getString(cursor
                .getColumnIndex("parentPath"));
            dbItem.modified = cursor.getLong(cursor.getColumnIndex("timestamp"));

            items.add(dbItem);

          } while (cursor.moveToNext());
        }
      }

    } catch (Exception e) {
      // An exception ends the loop, and the entries read before it are still returned.
      e.printStackTrace();
    }

    return items;

  }

  /**
   * Insert a file record into the database Create implicit folders as
   * necessary.
   */
  private static void insertFileRecord(String name, String path,
      String parentPath, String timestamp, String isFolder) {

    // fullPath is stored without a trailing '/', so abc/def/ and abc/def map to the same row.
    String lastFullPath = path;
    if (lastFullPath.endsWith("/")) {
      lastFullPath = lastFullPath.substring(0,
          lastFullPath.lastIndexOf("/"));
    }

    // add the current path
    ContentValues values = new ContentValues();

    values.put("fName", name);
    values.put("fullPath", lastFullPath);
    values.put("parentPath", parentPath);
    values.put("timestamp", timestamp);

    if (isFolder.equals("1") || isFolder.equals("true")) {
      values.put("isFolder", true);
    } else {
      values.put("isFolder", false);
    }

    // CONFLICT_IGNORE keeps an existing row when the insert breaks a table constraint, so
    // re-importing an entry or re-adding a shared parent raises no error.
    database.insertWithOnConflict("Files ", null, values,
        SQLiteDatabase.CONFLICT_IGNORE);

    values.clear();

    // add each parent
    while (lastFullPath.contains("/")) {

      /*
       * example: lastFullPath = abc/def/ghi
       * 
       * first pass inserts fullPath = abc/def, parentPath = abc/, fName = def
       * 
       * second pass inserts fullPath = abc, parentPath = '', fName = abc
       * 
       * then abc contains no '/' and the loop ends
       */

      lastFullPath = lastFullPath.substring(0,
          lastFullPath.lastIndexOf("/"));
      parentPath = lastFullPath.substring(0,
          lastFullPath.lastIndexOf("/") + 1);
      values.put("fName", lastFullPath.substring(lastFullPath.lastIndexOf("/") + 1,
          lastFullPath.length()));
      values.put("fullPath", lastFullPath);
      values.put("parentPath", parentPath);
      // Implied parents are always folders with timestamp 0, and a parent already present keeps
      // its own row under the same conflict rule.
      values.put("timestamp", 0);
      values.put("isFolder", true);
      database.insertWithOnConflict("Files ", null, values,
          SQLiteDatabase.CONFLICT_IGNORE);
      values.clear();

    }

  }

  /*
   * Create a table with specified parameters. Note: Columns name should be
   * given at this stage.
   */
  public static void createTable(String tableName, String values) {

    // values goes straight after the name, so it has to carry the parenthesised column list, e.g.
    // "(fName TEXT)".
    executeSql("CREATE TABLE IF NOT EXISTS " + tableName + values + ";");

  }

  /*
   * Drop the specified table.
   */
  public static void dropTable(String tableName) {
    executeSql("DROP TABLE " + tableName + ";");
  }

  /*
   * Execute simple SQL statements.
   */
  private static void executeSql(String sql) {

    // Errors are logged and swallowed, so callers cannot tell whether the statement ran.
    try {
      Log.d("sqlite", "trying execute :" + sql);
      database.execSQL(sql);
    } catch (SQLiteException e) {
      Log.e("sqlite", "failed " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * True only if the text parses as JSON holding token, login and passmd5; of these only passmd5
   * is stored.
   */
  public static boolean storeLoginFromJson(String json) {

    boolean bOk = true;

    try {
      JSONObject loginObj = new JSONObject(json);

      if (!loginObj.has("token") || !loginObj.has("login")
          || !loginObj.has("passmd5")) {
        bOk = false;

      } else {

        passwordMd5 = loginObj.getString("passmd5");

      }

    } catch (JSONException e) {
      bOk = false;
      e.printStackTrace();
    }

    return bOk;
  }

  public static void importDataEntry(JSONObject info, String keyName) {

    boolean delete = false;

    FileEntry item = new FileEntry();

    try {

      item.isRemote = true;
      // keyName picks the field holding the path; a missing field gives an empty string, which
      // fails the DATA/ check and skips the entry.
      String filePath = info.optString(keyName, "");


      if (filePath.startsWith("DATA/")) {
        // The path ends where the last ".{" begins and flags follow it, e.g.
        // DATA/docs/a.txt.{F=07} gives path docs/a.txt marked for deletion.
        int previousPos = filePath.lastIndexOf(".{");
        if (previousPos > 0) {
          item.path = filePath.substring("DATA/".length(), previousPos);
          if(item.path.length() == 0) {
            return;
          }

          int delPos = filePath.indexOf("F=07", previousPos);
          if (delPos > 0) {
            delete = true;
          }

          // The folder flag is searched from the delete flag's index; with no F=07 that index is
          // -1, which indexOf treats as 0. A folder path gets a trailing '/'.
          int folderPos = filePath.indexOf("A=41", delPos);
          if (folderPos > 0 && !item.path.endsWith("/")) {
            item.path = item.path + "/";
          }

        }

        item.size = info.optLong("size", 0);

        // Starting at length-2 skips a trailing '/', e.g. docs/sub/ finds the slash at index 4,
        // giving name sub and parentPath docs/.
        int indexOfLastSlash = item.path.lastIndexOf("/",
            item.path.length() - 2);

        if (item.path.endsWith("/")) {

          item.isDirectory = true;

          item.name = item.path.substring(indexOfLastSlash + 1,
              item.path.length() - 1);
        } else {
          item.isDirectory = false;
          item.name = item.path.substring(indexOfLastSlash + 1);

        }

        if (item.name.length() == 0 && !item.isDirectory) {
          return;
        }

        String[] deepness = item.path.split("/");

        item.depth = deepness.length;

        if (indexOfLastSlash != -1) {
          item.parentPath = item.path
              .substring(0, indexOfLastSlash + 1);
        } else {
          item.parentPath = "";
        }

        item.modified = info.optLong("timestamp", 0);
        // add the file in db record
        if (delete) {
          // Only the row with this exact fullPath is removed; rows of entries inside a deleted
          // folder stay.
          String selectionClause = "fullPath = ?";
          String sql = "DELETE FROM Files where " + selectionClause  + "; ";
          // a folder's row is stored without the trailing '/', as insertFileRecord strips it
          database.delete("Files ", selectionClause, new String[]{item.isDirectory
              ? item.path.substring(0, item.path.length() - 1) : item.path});
          executeSql(sql);

        } else {
          // isDirectory is passed as "true" or "false", which insertFileRecord accepts, and every
          // parent folder of the path gets a row as well.
          if((item.name != null) && (item.path != null)) {
            insertFileRecord(item.name, item.path, item.parentPath,
                Long.toString(item.modified), Boolean.toString(item.isDirectory));          
          }

        }

      }

    } catch (Exception e) {


    }

  }
}
