/*
 * Bound service that prepares the game data. Binding starts a background task that reads a number
 * from an encrypted asset, opens the quiz database, recreates it when its stored version differs
 * from the app's version name, and sets up the sound players. It then signals the receiver passed
 * in the intent. Its static methods read random question ids and single questions from the shared
 * static database, decode text columns with Base64 using ENCODE_KEY as flags, and route sound
 * requests to MediaPlayerManager. These methods depend on the database and key that the task sets.
 * exitGame releases the sounds and closes the database.
 */
package talmenex.zunzun.com.services;

import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Base64;
import android.util.Log;

import com.rey.crypto.CipherFile;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import talmenex.zunzun.com.R;
import talmenex.zunzun.com.database.SQLiteDatabaseStatic;
import talmenex.zunzun.com.model.Question;

public class SQLiteService extends Service {

    private static final String TAG = "Q " + SQLiteService.class.getSimpleName();

    /**
     * Sound ids accepted by playMediaPlayer; any other value plays nothing.
     */
    public static final short MEDIAPLAYER_CLICK = 1;
    public static final short MEDIAPLAYER_FLASE = 2;
    public static final short MEDIAPLAYER_LOSE = 3;
    public static final short MEDIAPLAYER_WIN = 4;
    
    /**
     * Flags for android.util.Base64 in encode and decode; LoadTask sets it from key.txt only when
     * that text has at least 8 characters.
     */
    public static int ENCODE_KEY;
    
    private ResultReceiver resultReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind");
        // The receiver comes from the "MENU" extra; each bind replaces it and starts a fresh
        // LoadTask.
        resultReceiver = intent.getParcelableExtra("MENU");
        new LoadTask().execute();

        return new BinderService();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public class BinderService extends Binder {
        public SQLiteService getService() {
            return SQLiteService.this;
        }
    }

    /**
     * Runs file, database and media setup off the main thread; the receiver is notified afterwards
     * from onPostExecute on the main thread.
     */
    private class LoadTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            Log.e(TAG, "LoadTask doInBackground");
            
            String strEncodeKey = getEncodeKey();
            // Missing or shorter key text leaves ENCODE_KEY unchanged; parseInt needs the text to
            // be an integer.
            if (strEncodeKey != null && strEncodeKey.length() >= 8) {
                ENCODE_KEY = Integer.parseInt(strEncodeKey);
            }            
            
            openDatabase();
            MediaPlayerManager.init(SQLiteService.this);
            // The result only reaches the log; the receiver gets RESULT_OK whether or not the
            // database opened.
            return SQLiteDatabaseStatic.isOpen();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.e(TAG, "LoadTask post result = " + result);
            super.onPostExecute(result);
            try {
                if (resultReceiver != null) {
                    resultReceiver.send(Activity.RESULT_OK, null);
                }
            } catch (Exception ex) {
            	ex.printStackTrace();
            }
        }
    }

    public void closeDatabase() {
        SQLiteDatabaseStatic.closeDatabase();
    }

    /**
     * Sounds are released first, then the database is closed; dropping the receiver means a
     * LoadTask that is still running will not signal it.
     */
    public void exitGame() {
        MediaPlayerManager.remove();
        closeDatabase();
        resultReceiver = null;
    }

    public static void playMediaPlayer(short mediaPlayser) {
        switch (mediaPlayser) {
            case MEDIAPLAYER_CLICK:
                MediaPlayerManager.clickPlay();
                break;
            case MEDIAPLAYER_FLASE:
                MediaPlayerManager.falsePlay();
                break;
            case MEDIAPLAYER_LOSE:
                MediaPlayerManager.losePlay();
                break;
            case MEDIAPLAYER_WIN:
                MediaPlayerManager.winPlay();
                break;
        }
    }

    /**
     * Returns every id in random order, or null when the table is empty or the query fails; it
     * never returns an empty list.
     */
    public static List<Integer> randomAllQuestion() {
        List<Integer> idQuestions = null;
        try {
            String query = "SELECT id FROM quiz ORDER BY RANDOM()";
            Cursor cursor = SQLiteDatabaseStatic.database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                idQuestions = new ArrayList<Integer>();
                do {
                    idQuestions.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
        	e.printStackTrace();
            idQuestions = null;
        }

        return idQuestions;
    }


    /**
     * Works like randomAllQuestion, but caps the list at questionNumber ids.
     */
    public static List<Integer> randomQuestion(int questionNumber) {
        List<Integer> idQuestions = null;
        try {
            String query = "SELECT id FROM quiz ORDER BY RANDOM() LIMIT " + questionNumber;
            Cursor cursor = SQLiteDatabaseStatic.database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                idQuestions = new ArrayList<Integer>();
                do {
                    idQuestions.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
        	e.printStackTrace();
            idQuestions = null;
        }

        return idQuestions;
    }

    /**
     * Column order matters: an id, three text columns decoded with ENCODE_KEY, an int and a raw
     * string, passed in that order to the Question constructor. Returns null for an unknown id or
     * any error.
     */
    public static Question findQuestionById(int id) {
        Question question = null;
        try {
            String query = "SELECT * FROM quiz WHERE id = '" + id + "'";
            Cursor cursor = SQLiteDatabaseStatic.database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                question = new Question(
                		cursor.getInt(0), 
                		decode(cursor.getString(1)), 
                		decode(cursor.getString(2)), 
                		decode(cursor.getString(3)), 
                		cursor.getInt(4), cursor.getString(5));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            question = null;
        }

        return question;
    }

    private void log(String message) {
        Log.e(TAG, message);
    }

    /**
     * When checkHasNewVersion is true, the database is closed before deleteDatabase, so the file
     * is not held open while it is removed, and it is then opened again under the same name.
     */
    private void openDatabase() {
        SQLiteDatabaseStatic.openDatabase(this, getString(R.string.database_name));
        
        boolean newVersion = checkHasNewVersion();
        log("New version = " + newVersion);
        if (newVersion) {
            try {
                SQLiteDatabaseStatic.closeDatabase();
            } catch (Exception ex) {
               ex.printStackTrace();
            }

            try {
                deleteDatabase(getString(R.string.database_name));
            } catch (Exception ex) {
            	ex.printStackTrace();
            }

            SQLiteDatabaseStatic.openDatabase(this, getString(R.string.database_name));
        }
    }
    
    /**
     * Reads key.txt from assets through CipherFile; returns null when the stream cannot be opened
     * or a read fails.
     */
    private String getEncodeKey() {
        InputStream is = null;
        String encodeKey = "";
        try {
            is = CipherFile.getInputStream(this, getAssets().open("key.txt"));
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        if (is == null) {
        	return null;
        } else {
        	try {
        	    int i = -1;
        		while ((i = is.read()) != -1){
        		    // Each byte becomes one char, so only single-byte text is read as written.
        		    encodeKey += (char)i;
        		}
        	} catch (Exception e) {
        		e.printStackTrace();
        		return null;
			}
        }        
        
        return encodeKey;
    }
    
    
    /**
     * Rewrites the question, answerA and answerB columns of every quiz row as Base64 with
     * ENCODE_KEY flags; a single ContentValues is cleared and reused for each row, and each update
     * is matched by id.
     */
    private void encodeDatabase() {
        boolean isOpenDatbase = SQLiteDatabaseStatic.isOpen();
        try {
            if (isOpenDatbase) {
                Cursor cursor = SQLiteDatabaseStatic.database.query("quiz", new String[] { "id", "question", "answerA", "answerB" }, null, null, null,
                        null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    String question = null;
                    String answerA = null;
                    String answerB = null;
                    ContentValues initialValues = new ContentValues();
                    while (!cursor.isAfterLast()) {
                        question = encode(cursor.getString(1));
                        answerA = encode(cursor.getString(2));
                        answerB = encode(cursor.getString(3));

                        initialValues.clear();
                        initialValues.put("question", question);
                        initialValues.put("answerA", answerA);
                        initialValues.put("answerB", answerB);

                        SQLiteDatabaseStatic.database.update("quiz", initialValues, "id=?", new String[] { String.valueOf(cursor.getInt(0)) });

                        cursor.moveToNext();
                    }

                    cursor.close();
                    System.gc();
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String encode(String data) {
        String encodeBase64String = null;
        try {
            byte[] dataByte = data.getBytes("UTF-8");
            // ENCODE_KEY is the flags argument, so decode must use the same value to read this
            // text back.
            encodeBase64String = Base64.encodeToString(dataByte, ENCODE_KEY);
        } catch (Exception ex) {
        	ex.printStackTrace();
        }

        return encodeBase64String;
    }

    /**
     * Returns null when data is null, is not valid Base64 under the ENCODE_KEY flags, or cannot be
     * read as UTF-8.
     */
    private static String decode(String data) {
        String decodeString = null;
        try {

            byte[] result = Base64.decode(data, ENCODE_KEY);
            decodeString = new String(result, "UTF-8");
        } catch (Exception ex) {
        	ex.printStackTrace();
        }

        return decodeString;
    }

    /**
     * Compares the first column of the version table's first row, ignoring case, with the app's
     * versionName; only a match returns false. A missing table, an empty table or any error
     * returns true, which makes openDatabase recreate the database.
     */
    private boolean checkHasNewVersion() {
        boolean returnValue = true;
        String query = "SELECT * FROM version";
        try {
            Cursor cursor = SQLiteDatabaseStatic.database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                String databaseVersion = cursor.getString(0);
                
                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;                

                log(versionName + " " + databaseVersion);
                cursor.close();
                if (versionName.equalsIgnoreCase(databaseVersion)) {
                    returnValue = false;
                }
            }
            cursor.close();
        } catch (Exception e) {
        	e.printStackTrace();
            returnValue = true;
        }

        return returnValue;
    }
}
