/*
 * Mirrors SMS messages into a local SQLite store and answers list, thread and blocking queries
 * over them. Imported messages go into Allsms_Det, and setThread_idExistingSMS then merges their
 * numbers into Thread_Det rows whose Key_id becomes each message's Thread_id. For a single number,
 * getThread_id later finds that id or creates it. The inbox and filtered conversation queries
 * rebuild their LIKE conditions from People_Det and Keyword_Det at call time, so adding or
 * removing a blocked number or keyword changes results without rewriting stored rows. The Spam and
 * Sender_Name columns change together through updateContact and clearContact, while Newsms_Det,
 * Sentsms_Det and Temp_Delete_Det are side tables emptied as a whole by their own delete methods.
 */
package net.lorletor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Keeps the local copy of messages, blocked numbers, blocked keywords and thread ids in
 * lorletor.db. Each method opens the database and closes it again before returning.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
 
    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;
 
    // Database Name
    private static final String DATABASE_NAME = "lorletor.db";
    Context context;
    
    /**
     * Only registers the file name and version with SQLiteOpenHelper. The file is opened, and
     * onCreate or onUpgrade run, on the first getWritableDatabase or getReadableDatabase call.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Whether an address of the phone's SMS store is this number, as getThread_id matches numbers:
     * a number under ten characters only as the same text, a longer one also inside the address.
     */
    public static boolean isSameNumber(String address, String number)
    {
    	// For number "12345" (5 characters), only an address that trims to exactly "12345"
    	// matches. For "9876543210" (10 characters), the address "+919876543210" matches because
    	// it contains it. Only the address is trimmed, and a null argument throws.
    	return number.length() < 10 ? address.trim().equals(number) : address.trim().contains(number);
    }

    // LIKE pattern matching values that end with the given text
    private static String endsWithPattern(String value)
    {
        // DatabaseUtils.sqlEscapeString quotes the value and doubles inner single quotes, and a %
        // wildcard is prefixed in SQL. "9876543210" gives ('%' || '9876543210'), which LIKE
        // matches against "+919876543210". Any % or _ inside the value still act as LIKE
        // wildcards.
        return "('%' || " + DatabaseUtils.sqlEscapeString(value) + ")";
    }

    // LIKE pattern matching values that contain the given text
    private static String containsPattern(String value)
    {
        // Uses the same quoting as endsWithPattern with % on both sides. "win" gives ('%' || 'win'
        // || '%'), so LIKE finds it anywhere in a body such as "You WIN a prize", since SQLite's
        // LIKE ignores case for ASCII letters by default.
        return "('%' || " + DatabaseUtils.sqlEscapeString(value) + " || '%')";
    }
 
    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
    	//Spam values are 1 or 0
    	//Read is set to 1 once the message has been read
    	String CREATE_ALLSMS_DETAILS_TABLE = "CREATE TABLE Allsms_Det(S_id integer primary key autoincrement,Thread_id text null,Type text not null,Status text null,Spam text not null,Number Text null,Body text not null,Date text not null,Read text not null,Sender_Name text null)";
        // This column order fixes the cursor indexes used by every reader of Allsms_Det: 0 S_id, 1
        // Thread_id, 2 Type, 3 Status, 4 Spam, 5 Number, 6 Body, 7 Date, 8 Read, 9 Sender_Name.
        // All columns but S_id are text, so Date sorts as text ("999" after "1000"), and a
        // comparison such as Spam=0 is matched against the stored text '0'.
        db.execSQL(CREATE_ALLSMS_DETAILS_TABLE);
        
        // P_number is the primary key, so calling insertBlockedPeople for a number already stored
        // adds nothing; SQLiteDatabase.insert reports the conflict by returning -1 instead of
        // throwing.
        String CREATE_PEOPLE_DETAILS_TABLE = "CREATE TABLE People_Det(P_number text primary key,P_name text not null)";
        db.execSQL(CREATE_PEOPLE_DETAILS_TABLE);
        
        // Key_id sits at index 0 and Key_word at index 1, the indexes getBlockedKeywords and
        // checkKeywordRec read. Nothing makes Key_word unique, so the same word can be stored
        // twice.
        String CREATE_KEYWORD_DETAILS_TABLE = "CREATE TABLE Keyword_Det(Key_id integer primary key autoincrement, Key_word text not null)";
        db.execSQL(CREATE_KEYWORD_DETAILS_TABLE);
        
        // Key_id is the thread id written into Allsms_Det.Thread_id; readers take it at index 0
        // and Number at index 1. AUTOINCREMENT keeps the ids of deleted rows from being handed out
        // again.
        String CREATE_THREAD_DETAILS_TABLE = "CREATE TABLE Thread_Det(Key_id integer primary key autoincrement, Number text not null)";
        db.execSQL(CREATE_THREAD_DETAILS_TABLE);
        
        // Holds one Thread_id per insertTempDeletedData call; getTempDeleted reads it back at
        // index 1, and tempdeleteSms empties the table as a whole.
        String CREATE_TEMP_DELETE_DETAILS_TABLE = "CREATE TABLE Temp_Delete_Det(D_id integer primary key autoincrement, Thread_id text not null)";
        db.execSQL(CREATE_TEMP_DELETE_DETAILS_TABLE);
        
        // Has the same columns as Allsms_Det without Thread_id, so getAllNewSms reads Type at
        // index 1 through Sender_Name at index 8.
        String CREATE_NEWSMS_DETAILS_TABLE = "CREATE TABLE Newsms_Det(S_id integer primary key autoincrement,Type text not null,Status text null,Spam text not null,Number Text null,Body text not null,Date text not null,Read text not null,Sender_Name text null)";
        db.execSQL(CREATE_NEWSMS_DETAILS_TABLE);
        
        // Same layout as Newsms_Det, read with the same indexes by getAllSentSms.
        String CREATE_SENTSMS_DETAILS_TABLE = "CREATE TABLE Sentsms_Det(S_id integer primary key autoincrement,Type text not null,Status text null,Spam text not null,Number Text null,Body text not null,Date text not null,Read text not null,Sender_Name text null)";
        db.execSQL(CREATE_SENTSMS_DETAILS_TABLE);

    }
 
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS Allsms_Det");
        // Every table is dropped and recreated, so all stored messages, threads, blocked numbers
        // and keywords are lost whenever DATABASE_VERSION is raised.
        db.execSQL("DROP TABLE IF EXISTS People_Det");
        db.execSQL("DROP TABLE IF EXISTS Keyword_Det");
        db.execSQL("DROP TABLE IF EXISTS Thread_Det");
        db.execSQL("DROP TABLE IF EXISTS Temp_Delete_Det");
        db.execSQL("DROP TABLE IF EXISTS Newsms_Det");
        db.execSQL("DROP TABLE IF EXISTS Sentsms_Det");
 
        // Create tables again
        onCreate(db);

    }
	
	/**
	 * Adds one row to Allsms_Det, with S_id coming from autoincrement. Thread_id may be null here;
	 * setThread_idExistingSMS later fills it by matching rows on Number. Type, Spam, Body, Date
	 * and Read are NOT NULL, so a null in any of them makes insert log the constraint failure and
	 * return -1 without adding a row.
	 */
	public void insertSMSData(String thread_id, String type, String status, String spam, String number, String body, String date, String read, String sender_name)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("Thread_id", thread_id);
		values.put("Type", type);
		values.put("Status", status);
		values.put("Spam", spam);
		values.put("Number", number);
		values.put("Body", body);
		values.put("Date", date);
		values.put("Read", read);
		values.put("Sender_Name", sender_name);
        // Inserting Row
		db.insert("Allsms_Det", null, values);
		db.close(); // Closing database connection		
    }
    
    /**
     * Does the same as insertSMSData, but writes to Newsms_Det, which has no Thread_id; rows stay
     * until DeletetempNewSms empties the table.
     */
    public void insertNewSMSData(String type, String status, String spam, String number, String body, String date, String read, String sender_name)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("Type", type);
		values.put("Status", status);
		values.put("Spam", spam);
		values.put("Number", number);
		values.put("Body", body);
		values.put("Date", date);
		values.put("Read", read);
		values.put("Sender_Name", sender_name);
        // Inserting Row
		db.insert("Newsms_Det", null, values);
		db.close(); // Closing database connection		
    }
    
    /**
     * Writes one row to Sentsms_Det with the same fields as insertNewSMSData; DeletetempSentSms
     * empties the table as a whole.
     */
    public void insertSentSMSData(String type, String status, String spam, String number, String body, String date, String read, String sender_name)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("Type", type);
		values.put("Status", status);
		values.put("Spam", spam);
		values.put("Number", number);
		values.put("Body", body);
		values.put("Date", date);
		values.put("Read", read);
		values.put("Sender_Name", sender_name);
        // Inserting Row
		db.insert("Sentsms_Det", null, values);
		db.close(); // Closing database connection		
    }
    
    /**
     * Blocks a number by storing it with a display name. The blocked inbox queries later match any
     * message Number ending with p_number, so storing "9876543210" also covers messages from
     * "+919876543210".
     */
    public void insertBlockedPeople(String p_number, String p_name)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("P_number", p_number);
		values.put("P_name", p_name);
        
        //Insert Rows
		db.insert("People_Det", null, values);
		db.close(); // Closing database connection
    }
    
    /**
     * The stored text is the cleaned word, and deleteBlockedKeyword deletes only on an exact match
     * of that text. The database is opened before the emptiness check, so it is opened and closed
     * even when nothing is stored.
     */
    public void insertKeywords(String word)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
    	//Removing special character
    	String s = word;
    	// Only letters, digits, underscores, whitespace and hyphens are kept, so "free!!" becomes
    	// "free" and "50% off" becomes "50 off". A word made only of removed characters and
    	// spaces is not stored, as every text would contain it.
    	s=s.replaceAll("[^\\w\\s\\-_]","");
		ContentValues values = new ContentValues();
		values.put("Key_word", s);
    	
        // Inserting Row
		if(!s.trim().isEmpty())
			db.insert("Keyword_Det", null, values);
		db.close(); // Closing database connection
    }
    
    /**
     * Records a thread id in Temp_Delete_Det. The same id can be recorded more than once, and
     * getTempDeleted returns each copy.
     */
    public void insertTempDeletedData(String thread_id)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Thread_id", thread_id);
        
        // Inserting Row
		db.insert("Temp_Delete_Det", null, values);
        db.close(); // Closing database connection
    }
    
    /**
     * Returns true when any blocked number and p_number contain one another, for example stored
     * "9876543210" and given "+919876543210"; an empty table gives false. There is no
     * ten-character rule as in isSameNumber, so a short stored number such as "123" matches any
     * number that contains it.
     */
    public boolean checkPeopleRec(String p_number)
    {
    	boolean flag = false;
    	String selectQuery = "SELECT * FROM People_Det";
    	 
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
                  // Containment is tested both ways, so a stored empty string, being contained in
                  // every number, would match any input.
                  if(p_number.contains(cursor.getString(0)) || cursor.getString(0).contains(p_number))
                  {
                	  flag = true;
                	  break;
                  }
                  flag = false;
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
    	return flag;
    }
    
    /**
     * Returns Newsms_Det rows in no particular order. S_id at index 0 is not copied, so the
     * returned items carry no id.
     */
    public ArrayList<SmsInfo> getAllNewSms()
    {
    	ArrayList<SmsInfo> newSms = new ArrayList<SmsInfo>();
    	String selectQuery = "SELECT * FROM Newsms_Det";
   	 
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	SmsInfo sms = new SmsInfo();
            	sms.setType(cursor.getString(1));
            	sms.setStatus(cursor.getString(2));
            	sms.setSpam(cursor.getString(3));
            	sms.setNumber(cursor.getString(4));
            	sms.setBody(cursor.getString(5));
            	sms.setDate(cursor.getString(6));
            	sms.setRead(cursor.getString(7));
            	sms.setSenders_name(cursor.getString(8));
            	
            	newSms.add(sms);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
    	return newSms;
    }
    
    /**
     * Only S_id and Number are set on each item; the S_id is the key that updateContact and
     * clearContact take.
     */
    public ArrayList<SmsInfo> getAllNullContacts()
    {
    	ArrayList<SmsInfo> nullContact = new ArrayList<SmsInfo>();
    	String selectQuery = "SELECT S_id, Number FROM Allsms_Det WHERE Sender_Name is null";
    	 
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	SmsInfo sms = new SmsInfo();
            	sms.setS_id(cursor.getString(0));
            	sms.setNumber(cursor.getString(1));
            	
            	nullContact.add(sms);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
    	return nullContact;
    }
    
    
    /**
     * Does what getAllNullContacts does for messages that have a Sender_Name, again setting only
     * S_id and Number.
     */
    public ArrayList<SmsInfo> getAllContacts()
    {
    	ArrayList<SmsInfo> Contact = new ArrayList<SmsInfo>();
    	String selectQuery = "SELECT S_id, Number FROM Allsms_Det WHERE Sender_Name is not null";
    	 
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	SmsInfo sms = new SmsInfo();
            	sms.setS_id(cursor.getString(0));
            	sms.setNumber(cursor.getString(1));
            	
            	Contact.add(sms);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
    	return Contact;
    }
    
    /**
     * Reads Sentsms_Det with the same column indexes as getAllNewSms, also without S_id and
     * without sorting.
     */
    public ArrayList<SmsInfo> getAllSentSms()
    {
    	ArrayList<SmsInfo> SentSms = new ArrayList<SmsInfo>();
    	String selectQuery = "SELECT * FROM Sentsms_Det";
   	 
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	SmsInfo sms = new SmsInfo();
            	sms.setType(cursor.getString(1));
            	sms.setStatus(cursor.getString(2));
            	sms.setSpam(cursor.getString(3));
            	sms.setNumber(cursor.getString(4));
            	sms.setBody(cursor.getString(5));
            	sms.setDate(cursor.getString(6));
            	sms.setRead(cursor.getString(7));
            	sms.setSenders_name(cursor.getString(8));
            	
            	SentSms.add(sms);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
    	return SentSms;
    }
    
    /**
     * Builds an AND-chain of Number NOT LIKE conditions from People_Det and another of Body NOT
     * LIKE conditions from Keyword_Det, then picks the SQL by which chains are non-null. Two
     * blocked numbers "a" and "b" give Number NOT LIKE ('%' || 'a') AND Number NOT LIKE ('%' ||
     * 'b'). A chain stays null when its table is empty.
     */
    public ArrayList<SmsInfo> getAllInboxSms()
    {
    	ArrayList<SmsInfo> inboxSms = new ArrayList<SmsInfo>();  
    	String selectQuery;	
    	String numbers = null;
    	String query = null;
    	
    	//Negative query for all numbers and body's
    	String pick_numbers = "SELECT P_number FROM People_Det";
    	// People_Det, Keyword_Det and Allsms_Det are each read through a separately opened and
    	// closed connection, so the three reads are separate steps rather than one snapshot.
    	SQLiteDatabase db1 = this.getReadableDatabase();
        Cursor cursor1 = db1.rawQuery(pick_numbers, null);
        if (cursor1.moveToFirst())
        {
            do 
            {
            	// The first row starts the chain without a leading AND, and each later row appends
            	// " AND ..." to it.
            	if(numbers==null)
            	{
            		String cont_numb = cursor1.getString(0);
            		numbers = "'"+cont_numb+"'";
            		query = "Number NOT LIKE "+endsWithPattern(cont_numb);
            	}
            	else
            	{
            		numbers = numbers+",'"+cursor1.getString(0)+"'";
            		query = query+" AND Number NOT LIKE "+endsWithPattern(cursor1.getString(0));
            	}	
            }
            while (cursor1.moveToNext());
        }
    	cursor1.close();
        db1.close();
        
      
        String pick_keyword = "SELECT Key_word FROM Keyword_Det";
    	SQLiteDatabase db2 = this.getReadableDatabase();
        Cursor cursor2 = db2.rawQuery(pick_keyword, null);
        String query_keyword = null;
        if (cursor2.moveToFirst())
        {
            do 
            {
            	if(query_keyword==null)
            	{
            		String keyword = cursor2.getString(0);
            		// Every keyword must be absent for the chain to hold, so a single keyword in
            		// the body is enough to leave the message out.
            		query_keyword = "Body NOT LIKE "+containsPattern(keyword);
            	}
            	else
            	{
            		query_keyword = query_keyword+" AND Body NOT LIKE "+containsPattern(cursor2.getString(0));
            	}	
            }
            while (cursor2.moveToNext());
        }
    	cursor2.close();
        db2.close();
        
		if(query==null && query_keyword==null)
        {	
			// The inner ORDER BY Date asc feeds each thread's rows to GROUP BY oldest first, GROUP
			// BY Thread_id collapses them to one row per thread, and the outer ORDER BY Date desc
			// lists the threads newest first. Messages whose Thread_id is still null fall into one
			// group together.
			selectQuery = "SELECT * FROM (SELECT * FROM Allsms_Det ORDER BY Date asc) WHERE Spam=0 GROUP BY Thread_id ORDER BY Date desc";
        }
        else if(query==null && query_keyword!=null)
        {	
			selectQuery = "SELECT * FROM (SELECT * FROM Allsms_Det ORDER BY Date asc) WHERE Spam=0  GROUP BY Thread_id ORDER BY Date desc";
        }
        else if(query!=null && query_keyword==null)
        {	
			// Number NOT LIKE gives null for a null Number, so once any number is blocked,
			// messages without a Number drop out.
			selectQuery = "SELECT * FROM (SELECT * FROM Allsms_Det ORDER BY Date asc) WHERE Spam=0 AND ("+query+") GROUP BY Thread_id ORDER BY Date desc";
        }
        else
        {
        	selectQuery = "SELECT * FROM (SELECT * FROM Allsms_Det ORDER BY Date asc) WHERE Spam=0 AND ("+query+") GROUP BY Thread_id ORDER BY Date desc";
        }
		        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	SmsInfo sms = new SmsInfo();
            	sms.setS_id(cursor.getString(0));
            	sms.setThread_id(cursor.getString(1));
            	sms.setType(cursor.getString(2));
            	sms.setStatus(cursor.getString(3));
            	sms.setSpam(cursor.getString(4));            	
            	sms.setNumber(cursor.getString(5));
            	sms.setBody(cursor.getString(6));
            	sms.setDate(cursor.getString(7));
            	sms.setRead(cursor.getString(8));
            	sms.setSenders_name(cursor.getString(9));
            	
            	inboxSms.add(sms);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
    	return inboxSms;
    }
    
	/**
	 * Uses the same chains as getAllInboxSms but returns every matching message rather than one
	 * per thread, newest first.
	 */
	public ArrayList<SmsInfo> getAllInboxSmsSEARCH()
    {
    	ArrayList<SmsInfo> inboxSms = new ArrayList<SmsInfo>();  
    	String selectQuery;	
    	String numbers = null;
    	String query = null;
    	
    	//Negative query for all numbers and body's
    	String pick_numbers = "SELECT P_number FROM People_Det";
    	SQLiteDatabase db1 = this.getReadableDatabase();
        Cursor cursor1 = db1.rawQuery(pick_numbers, null);
        if (cursor1.moveToFirst())
        {
            do 
            {
            	if(numbers==null)
            	{
            		String cont_numb = cursor1.getString(0);
            		numbers = "'"+cont_numb+"'";
            		query = "Number NOT LIKE "+endsWithPattern(cont_numb);
            	}
            	else
            	{
            		numbers = numbers+",'"+cursor1.getString(0)+"'";
            		query = query+" AND Number NOT LIKE "+endsWithPattern(cursor1.getString(0));
            	}	
            }
            while (cursor1.moveToNext());
        }
    	cursor1.close();
        db1.close();
        
      
        String pick_keyword = "SELECT Key_word FROM Keyword_Det";
    	SQLiteDatabase db2 = this.getReadableDatabase();
        Cursor cursor2 = db2.rawQuery(pick_keyword, null);
        String query_keyword = null;
        if (cursor2.moveToFirst())
        {
            do 
            {
            	if(query_keyword==null)
            	{
            		String keyword = cursor2.getString(0);
            		query_keyword = "Body NOT LIKE "+containsPattern(keyword);
            	}
            	else
            	{
            		query_keyword = query_keyword+" AND Body NOT LIKE "+containsPattern(cursor2.getString(0));
            	}	
            }
            while (cursor2.moveToNext());
        }
    	cursor2.close();
        db2.close();
        
		if(query==null && query_keyword==null)
        {	
			selectQuery = "SELECT * FROM Allsms_Det WHERE Spam=0 ORDER BY Date desc";
        }
        else if(query==null && query_keyword!=null)
        {	
			selectQuery = "SELECT * FROM Allsms_Det WHERE Spam=0 AND ("+query_keyword+") ORDER BY Date desc";
        }
        else if(query!=null && query_keyword==null)
        {	
			selectQuery = "SELECT * FROM Allsms_Det WHERE Spam=0 AND ("+query+") ORDER BY Date desc";
        }
        else
        {
        	// With blocked number "12345" and keyword "win", the WHERE reads Spam=0 AND (Number
        	// NOT LIKE ('%' || '12345')) AND (Body NOT LIKE ('%' || 'win' || '%')). A message from
        	// "0712345" or one saying "Winner" is therefore left out.
        	selectQuery = "SELECT * FROM Allsms_Det WHERE Spam=0 AND ("+query+") AND ("+query_keyword+") ORDER BY Date desc";
        }
		        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	SmsInfo sms = new SmsInfo();
            	sms.setS_id(cursor.getString(0));
            	sms.setThread_id(cursor.getString(1));
            	sms.setType(cursor.getString(2));
            	sms.setStatus(cursor.getString(3));
            	sms.setSpam(cursor.getString(4));            	
            	sms.setNumber(cursor.getString(5));
            	sms.setBody(cursor.getString(6));
            	sms.setDate(cursor.getString(7));
            	sms.setRead(cursor.getString(8));
            	sms.setSenders_name(cursor.getString(9));
            	
            	inboxSms.add(sms);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
    	return inboxSms;
    }
    
    /**
     * Works the opposite way to getAllInboxSms: the number chain joins LIKE conditions with OR, so
     * it selects messages from any blocked number, and the keyword chain likewise selects bodies
     * holding any keyword.
     */
    public ArrayList<SmsInfo> getBlockedInboxSms()
    {
    	ArrayList<SmsInfo> inboxSms = new ArrayList<SmsInfo>(); 
    	String selectQuery;
    	String numbers = null;
    	String query = null;
    	
    	//Query for all blocked numbers and keywords
    	String pick_numbers = "SELECT P_number FROM People_Det";
    	SQLiteDatabase db1 = this.getReadableDatabase();
        Cursor cursor1 = db1.rawQuery(pick_numbers, null);
        if (cursor1.moveToFirst())
        {
            do 
            {
            	if(numbers==null)
            	{
            		String cont_numb = cursor1.getString(0);
            		numbers = "'"+cont_numb+"'";
            		// This starts an OR-chain, under which a message matches if its Number ends
            		// with any one of the blocked numbers.
            		query = "Number LIKE "+endsWithPattern(cont_numb);
            	}
            	else
            	{
            		numbers = numbers+",'"+cursor1.getString(0)+"'";
            		query = query+" OR Number LIKE "+endsWithPattern(cursor1.getString(0));
            	}	
            }
            while (cursor1.moveToNext());
        }
    	cursor1.close();
        db1.close();
        
        String pick_keyword = "SELECT Key_word FROM Keyword_Det";
    	SQLiteDatabase db2 = this.getReadableDatabase();
        Cursor cursor2 = db2.rawQuery(pick_keyword, null);
        String query_keyword = null;
        if (cursor2.moveToFirst())
        {
            do 
            {
            	if(query_keyword==null)
            	{
            		String keyword = cursor2.getString(0);
            		// In this OR-chain, one matching keyword is enough for a body to count as
            		// blocked.
            		query_keyword = "Body LIKE "+containsPattern(keyword);
            	}
            	else
            	{
            		query_keyword = query_keyword+" OR Body LIKE "+containsPattern(cursor2.getString(0));
            	}	
            }
            while (cursor2.moveToNext());
        }
    	cursor2.close();
        db2.close();
		
		if(query==null && query_keyword==null)
        {	
	        // With nothing blocked, only rows flagged Spam=1 are listed, one per thread.
	        selectQuery = "SELECT * FROM (SELECT * FROM Allsms_Det ORDER BY Date asc) WHERE Spam=1 GROUP BY Thread_id ORDER BY Date desc";
        }
		else if(query==null && query_keyword!=null)
        {
    		selectQuery = "SELECT * FROM (SELECT * FROM Allsms_Det WHERE Spam=1 ORDER BY Date asc) GROUP BY Thread_id ORDER BY Date desc";
        }
        else if(query!=null && query_keyword==null)
        {
        	// The inner ORDER BY applies to the whole UNION, which also drops a row picked by both
        	// halves, so a spam message from a blocked number is counted once before grouping.
        	selectQuery = "SELECT * FROM (SELECT * FROM Allsms_Det WHERE ("+query+") UNION SELECT * FROM Allsms_Det WHERE Spam=1 ORDER BY Date asc) GROUP BY Thread_id ORDER BY Date desc";
        }
        else
        {
        	selectQuery = "SELECT * FROM (SELECT * FROM Allsms_Det WHERE ("+query+") UNION SELECT * FROM Allsms_Det WHERE Spam=1 ORDER BY Date asc) GROUP BY Thread_id ORDER BY Date desc";
        }
		
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	SmsInfo sms = new SmsInfo();
            	sms.setS_id(cursor.getString(0));
            	sms.setThread_id(cursor.getString(1));
            	sms.setType(cursor.getString(2));
            	sms.setStatus(cursor.getString(3));
            	sms.setSpam(cursor.getString(4));
            	sms.setNumber(cursor.getString(5));
            	sms.setBody(cursor.getString(6));
            	sms.setDate(cursor.getString(7));
            	sms.setRead(cursor.getString(8));
            	sms.setSenders_name(cursor.getString(9));
            	
            	inboxSms.add(sms);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
    	return inboxSms;
    }
    
    /**
     * Returns every message that is flagged spam, comes from a blocked number or holds a blocked
     * keyword, newest first and without grouping by thread.
     */
    public ArrayList<SmsInfo> getBlockedInboxSmsSEARCH()
    {
    	ArrayList<SmsInfo> inboxSms = new ArrayList<SmsInfo>(); 
    	String selectQuery;
    	String numbers = null;
    	String query = null;
    	
    	//Query for all blocked numbers and keywords
    	String pick_numbers = "SELECT P_number FROM People_Det";
    	SQLiteDatabase db1 = this.getReadableDatabase();
        Cursor cursor1 = db1.rawQuery(pick_numbers, null);
        if (cursor1.moveToFirst())
        {
            do 
            {
            	if(numbers==null)
            	{
            		String cont_numb = cursor1.getString(0);
            		numbers = "'"+cont_numb+"'";
            		query = "Number LIKE "+endsWithPattern(cont_numb);
            	}
            	else
            	{
            		numbers = numbers+",'"+cursor1.getString(0)+"'";
            		query = query+" OR Number LIKE "+endsWithPattern(cursor1.getString(0));
            	}	
            }
            while (cursor1.moveToNext());
        }
    	cursor1.close();
        db1.close();
        
        String pick_keyword = "SELECT Key_word FROM Keyword_Det";
    	SQLiteDatabase db2 = this.getReadableDatabase();
        Cursor cursor2 = db2.rawQuery(pick_keyword, null);
        String query_keyword = null;
        if (cursor2.moveToFirst())
        {
            do 
            {
            	if(query_keyword==null)
            	{
            		String keyword = cursor2.getString(0);
            		query_keyword = "Body LIKE "+containsPattern(keyword);
            	}
            	else
            	{
            		query_keyword = query_keyword+" OR Body LIKE "+containsPattern(cursor2.getString(0));
            	}	
            }
            while (cursor2.moveToNext());
        }
    	cursor2.close();
        db2.close();
		
		if(query==null && query_keyword==null)
        {	
	        selectQuery = "SELECT * FROM Allsms_Det WHERE Spam=1 ORDER BY Date desc";
        }
		else if(query==null && query_keyword!=null)
        {
    		selectQuery = "SELECT * FROM Allsms_Det WHERE Spam=1 UNION SELECT * FROM Allsms_Det WHERE ("+query_keyword+") ORDER BY Date desc";
        }
        else if(query!=null && query_keyword==null)
        {
        	selectQuery = "SELECT * FROM Allsms_Det WHERE ("+query+") UNION SELECT * FROM Allsms_Det WHERE Spam=1 ORDER BY Date desc";
        }
        else
        {
        	// UNION keeps one copy of a row selected by more than one part, and the final ORDER BY
        	// sorts the whole compound.
        	selectQuery = "SELECT * FROM Allsms_Det WHERE ("+query+") UNION SELECT * FROM Allsms_Det WHERE Spam=1 UNION SELECT * FROM Allsms_Det WHERE ("+query_keyword+") ORDER BY Date desc";
        }
		
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	SmsInfo sms = new SmsInfo();
            	sms.setS_id(cursor.getString(0));
            	sms.setThread_id(cursor.getString(1));
            	sms.setType(cursor.getString(2));
            	sms.setStatus(cursor.getString(3));
            	sms.setSpam(cursor.getString(4));
            	sms.setNumber(cursor.getString(5));
            	sms.setBody(cursor.getString(6));
            	sms.setDate(cursor.getString(7));
            	sms.setRead(cursor.getString(8));
            	sms.setSenders_name(cursor.getString(9));
            	
            	inboxSms.add(sms);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
    	return inboxSms;
    }
    
    /**
     * Unlike getAllInboxSms, this ignores the Spam column and decides from the blocked lists and
     * Sender_Name alone, returning one row per thread.
     */
    public ArrayList<SmsInfo> getAllInboxSmsManual()
    {
    	ArrayList<SmsInfo> inboxSms = new ArrayList<SmsInfo>();  
    	String selectQuery;
    	
    	String numbers = null;
    	String query = null;
    	
    	//Negative query for all numbers and body's
    	String pick_numbers = "SELECT P_number FROM People_Det";
    	SQLiteDatabase db1 = this.getReadableDatabase();
        Cursor cursor1 = db1.rawQuery(pick_numbers, null);
        if (cursor1.moveToFirst())
        {
            do 
            {
            	if(numbers==null)
            	{
            		String cont_numb = cursor1.getString(0);
            		numbers = "'"+cont_numb+"'";
            		query = "Number NOT LIKE "+endsWithPattern(cont_numb);
            	}
            	else
            	{
            		numbers = numbers+",'"+cursor1.getString(0)+"'";
            		query = query+" AND Number NOT LIKE "+endsWithPattern(cursor1.getString(0));
            	}	
            }
            while (cursor1.moveToNext());
        }
    	cursor1.close();
        db1.close();
        
      
        String pick_keyword = "SELECT Key_word FROM Keyword_Det";
    	SQLiteDatabase db2 = this.getReadableDatabase();
        Cursor cursor2 = db2.rawQuery(pick_keyword, null);
        String query_keyword = null;
        if (cursor2.moveToFirst())
        {
            do 
            {
            	if(query_keyword==null)
            	{
            		String keyword = cursor2.getString(0);
            		query_keyword = "Body NOT LIKE "+containsPattern(keyword);
            	}
            	else
            	{
            		query_keyword = query_keyword+" AND Body NOT LIKE "+containsPattern(cursor2.getString(0));
            	}	
            }
            while (cursor2.moveToNext());
        }
    	cursor2.close();
        db2.close();
		
		if(query==null && query_keyword==null)
        {	
			// With nothing blocked, every thread is listed.
			selectQuery = "SELECT * FROM (SELECT * FROM Allsms_Det ORDER BY Date asc) GROUP BY Thread_id ORDER BY Date desc";
        }
		else if(query==null && query_keyword!=null)
        {
	        // Selects keyword-free messages plus every message from a named sender, so a keyword
	        // never hides a sender that has a Sender_Name.
	        selectQuery = "SELECT * FROM (SELECT * FROM Allsms_Det WHERE ("+query_keyword+") UNION SELECT * FROM Allsms_Det WHERE Sender_Name is not null ORDER BY Date asc) GROUP BY Thread_id ORDER BY Date desc";
        }
        else if(query!=null && query_keyword==null)
        {
	    	// Only the blocked-number chain applies here.
	    	selectQuery = "SELECT * FROM (SELECT * FROM Allsms_Det ORDER BY Date asc) WHERE ("+query+") GROUP BY Thread_id ORDER BY Date desc";
        }
        else
        {
        	// The number chain is applied outside the union, so a blocked number stays hidden even
        	// when its sender is named.
        	selectQuery = "SELECT * FROM (SELECT * FROM Allsms_Det WHERE ("+query_keyword+") UNION SELECT * FROM Allsms_Det WHERE Sender_Name is not null ORDER BY Date asc) WHERE ("+query+") GROUP BY Thread_id ORDER BY Date desc";
        }
		
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	SmsInfo sms = new SmsInfo();
            	sms.setS_id(cursor.getString(0));
            	sms.setThread_id(cursor.getString(1));
            	sms.setType(cursor.getString(2));
            	sms.setStatus(cursor.getString(3));
            	sms.setSpam(cursor.getString(4));       	
            	sms.setNumber(cursor.getString(5));
            	sms.setBody(cursor.getString(6));
            	sms.setDate(cursor.getString(7));
            	sms.setRead(cursor.getString(8));
            	sms.setSenders_name(cursor.getString(9));
            	
            	inboxSms.add(sms);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
    	return inboxSms;
    }
    
    /**
     * Uses the same selection as getAllInboxSmsManual without GROUP BY, so each message appears on
     * its own, newest first.
     */
    public ArrayList<SmsInfo> getAllInboxSmsManualSEARCH()
    {
    	ArrayList<SmsInfo> inboxSms = new ArrayList<SmsInfo>();  
    	String selectQuery;
    	
    	String numbers = null;
    	String query = null;
    	
    	//Negative query for all numbers and body's
    	String pick_numbers = "SELECT P_number FROM People_Det";
    	SQLiteDatabase db1 = this.getReadableDatabase();
        Cursor cursor1 = db1.rawQuery(pick_numbers, null);
        if (cursor1.moveToFirst())
        {
            do 
            {
            	if(numbers==null)
            	{
            		String cont_numb = cursor1.getString(0);
            		numbers = "'"+cont_numb+"'";
            		query = "Number NOT LIKE "+endsWithPattern(cont_numb);
            	}
            	else
            	{
            		numbers = numbers+",'"+cursor1.getString(0)+"'";
            		query = query+" AND Number NOT LIKE "+endsWithPattern(cursor1.getString(0));
            	}	
            }
            while (cursor1.moveToNext());
        }
    	cursor1.close();
        db1.close();
        
      
        String pick_keyword = "SELECT Key_word FROM Keyword_Det";
    	SQLiteDatabase db2 = this.getReadableDatabase();
        Cursor cursor2 = db2.rawQuery(pick_keyword, null);
        String query_keyword = null;
        if (cursor2.moveToFirst())
        {
            do 
            {
            	if(query_keyword==null)
            	{
            		String keyword = cursor2.getString(0);
            		query_keyword = "Body NOT LIKE "+containsPattern(keyword);
            	}
            	else
            	{
            		query_keyword = query_keyword+" AND Body NOT LIKE "+containsPattern(cursor2.getString(0));
            	}	
            }
            while (cursor2.moveToNext());
        }
    	cursor2.close();
        db2.close();
		
		if(query==null && query_keyword==null)
        {	
			selectQuery = "SELECT * FROM (SELECT * FROM Allsms_Det ORDER BY Date asc) ORDER BY Date desc";
        }
		else if(query==null && query_keyword!=null)
        {
	        selectQuery = "SELECT * FROM (SELECT * FROM Allsms_Det WHERE ("+query_keyword+") UNION SELECT * FROM Allsms_Det WHERE Sender_Name is not null ORDER BY Date asc)  ORDER BY Date desc";
        }
        else if(query!=null && query_keyword==null)
        {
	    	selectQuery = "SELECT * FROM (SELECT * FROM Allsms_Det ORDER BY Date asc) WHERE ("+query+")  ORDER BY Date desc";
        }
        else
        {
        	// Blocked numbers are excluded from the whole union, named senders included.
        	selectQuery = "SELECT * FROM (SELECT * FROM Allsms_Det WHERE ("+query_keyword+") UNION SELECT * FROM Allsms_Det WHERE Sender_Name is not null ORDER BY Date asc) WHERE ("+query+")  ORDER BY Date desc";
        }
		
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	SmsInfo sms = new SmsInfo();
            	sms.setS_id(cursor.getString(0));
            	sms.setThread_id(cursor.getString(1));
            	sms.setType(cursor.getString(2));
            	sms.setStatus(cursor.getString(3));
            	sms.setSpam(cursor.getString(4));       	
            	sms.setNumber(cursor.getString(5));
            	sms.setBody(cursor.getString(6));
            	sms.setDate(cursor.getString(7));
            	sms.setRead(cursor.getString(8));
            	sms.setSenders_name(cursor.getString(9));
            	
            	inboxSms.add(sms);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
    	return inboxSms;
    }
    
    /**
     * Built as the counterpart of getAllInboxSmsManual, it lists, one row per thread,
     * keyword-matching messages from unnamed senders together with all messages of blocked
     * numbers. neg_query is built beside query so that the combined case can subtract only named
     * senders who are not blocked.
     */
    public ArrayList<SmsInfo> getBlockedInboxSmsManual()
    {
    	ArrayList<SmsInfo> inboxSms = new ArrayList<SmsInfo>();  
    	String selectQuery;
    	
    	String numbers = null;
    	String query = null;
    	String neg_query = null;
    	
    	//Positive and negative queries for blocked numbers, query for keywords
    	String pick_numbers = "SELECT P_number FROM People_Det";
    	SQLiteDatabase db1 = this.getReadableDatabase();
        Cursor cursor1 = db1.rawQuery(pick_numbers, null);
        if (cursor1.moveToFirst())
        {
            do 
            {
            	if(numbers==null)
            	{
            		String cont_numb = cursor1.getString(0);
            		numbers = "'"+cont_numb+"'";
            		query = "Number LIKE "+endsWithPattern(cont_numb);
            		// neg_query is the AND of NOT LIKE conditions over the same numbers, and it
            		// holds only for a Number that ends with none of them.
            		neg_query = "Number NOT LIKE "+endsWithPattern(cont_numb);
            	}
            	else
            	{
            		numbers = numbers+",'"+cursor1.getString(0)+"'";
            		query = query+" OR Number LIKE "+endsWithPattern(cursor1.getString(0));
            		neg_query = neg_query+" AND Number NOT LIKE "+endsWithPattern(cursor1.getString(0));
            	}	
            }
            while (cursor1.moveToNext());
        }
    	cursor1.close();
        db1.close();
        
      
        String pick_keyword = "SELECT Key_word FROM Keyword_Det";
    	SQLiteDatabase db2 = this.getReadableDatabase();
        Cursor cursor2 = db2.rawQuery(pick_keyword, null);
        String query_keyword = null;
        if (cursor2.moveToFirst())
        {
            do 
            {
            	if(query_keyword==null)
            	{
            		String keyword = cursor2.getString(0);
            		query_keyword = "Body LIKE "+containsPattern(keyword);
            	}
            	else
            	{
            		query_keyword = query_keyword+" OR Body LIKE "+containsPattern(cursor2.getString(0));
            	}	
            }
            while (cursor2.moveToNext());
        }
    	cursor2.close();
        db2.close();
		
		// In this branch, keyword matches are kept unless the sender has a Sender_Name. SQLite
		// evaluates EXCEPT and UNION left to right, so in the last branch the blocked-number
		// messages are added after the subtraction, and a named blocked sender's messages still
		// appear.
		if(query==null && query_keyword!=null)
        {
        	// BLOCK BY KEYWORDS ONLY
        	selectQuery = "SELECT * FROM (SELECT * FROM Allsms_Det WHERE ("+query_keyword+") EXCEPT SELECT * FROM Allsms_Det WHERE Sender_Name is not null ORDER BY Date asc) GROUP BY Thread_id ORDER BY Date desc";
        }
        else if(query!=null && query_keyword==null)
        {
	    	// Only blocked numbers apply, giving their messages one row per thread.
	    	selectQuery = "SELECT * FROM (SELECT * FROM Allsms_Det ORDER BY Date asc) WHERE ("+query+") GROUP BY Thread_id ORDER BY Date desc";
        }
        else
        {
        	// Keyword matches, less named senders that are not blocked, and the messages of blocked
        	// numbers. With nothing blocked the conditions are null and nothing is displayed
        	selectQuery = "SELECT * FROM (SELECT * FROM Allsms_Det WHERE ("+query_keyword+") EXCEPT SELECT * FROM (SELECT * FROM Allsms_Det WHERE Sender_Name is not null) WHERE ("+neg_query+") UNION SELECT * FROM Allsms_Det WHERE ("+query+") ORDER BY Date asc) GROUP BY Thread_id ORDER BY Date desc";
        }
		
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	SmsInfo sms = new SmsInfo();
            	sms.setS_id(cursor.getString(0));
            	sms.setThread_id(cursor.getString(1));
            	sms.setType(cursor.getString(2));
            	sms.setStatus(cursor.getString(3));
            	sms.setSpam(cursor.getString(4));       	
            	sms.setNumber(cursor.getString(5));
            	sms.setBody(cursor.getString(6));
            	sms.setDate(cursor.getString(7));
            	sms.setRead(cursor.getString(8));
            	sms.setSenders_name(cursor.getString(9));
            	
            	inboxSms.add(sms);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
    	return inboxSms;
    }
	
	/**
	 * Uses the same selection as getBlockedInboxSmsManual without GROUP BY, one row per message,
	 * newest first.
	 */
	public ArrayList<SmsInfo> getBlockedInboxSmsManualSEARCH()
    {
    	ArrayList<SmsInfo> inboxSms = new ArrayList<SmsInfo>();  
    	String selectQuery;
    	
    	String numbers = null;
    	String query = null;
    	String neg_query = null;
    	
    	//Positive and negative queries for blocked numbers, query for keywords
    	String pick_numbers = "SELECT P_number FROM People_Det";
    	SQLiteDatabase db1 = this.getReadableDatabase();
        Cursor cursor1 = db1.rawQuery(pick_numbers, null);
        if (cursor1.moveToFirst())
        {
            do 
            {
            	if(numbers==null)
            	{
            		String cont_numb = cursor1.getString(0);
            		numbers = "'"+cont_numb+"'";
            		query = "Number LIKE "+endsWithPattern(cont_numb);
            		neg_query = "Number NOT LIKE "+endsWithPattern(cont_numb);
            	}
            	else
            	{
            		numbers = numbers+",'"+cursor1.getString(0)+"'";
            		query = query+" OR Number LIKE "+endsWithPattern(cursor1.getString(0));
            		neg_query = neg_query+" AND Number NOT LIKE "+endsWithPattern(cursor1.getString(0));
            	}	
            }
            while (cursor1.moveToNext());
        }
    	cursor1.close();
        db1.close();
        
      
        String pick_keyword = "SELECT Key_word FROM Keyword_Det";
    	SQLiteDatabase db2 = this.getReadableDatabase();
        Cursor cursor2 = db2.rawQuery(pick_keyword, null);
        String query_keyword = null;
        if (cursor2.moveToFirst())
        {
            do 
            {
            	if(query_keyword==null)
            	{
            		String keyword = cursor2.getString(0);
            		query_keyword = "Body LIKE "+containsPattern(keyword);
            	}
            	else
            	{
            		query_keyword = query_keyword+" OR Body LIKE "+containsPattern(cursor2.getString(0));
            	}	
            }
            while (cursor2.moveToNext());
        }
    	cursor2.close();
        db2.close();
		
		// Keeps keyword matches whose sender has no Sender_Name, listed message by message.
		if(query==null && query_keyword!=null)
        {
        	// BLOCK BY KEYWORDS ONLY
        	selectQuery = "SELECT * FROM (SELECT * FROM Allsms_Det WHERE ("+query_keyword+") EXCEPT SELECT * FROM Allsms_Det WHERE Sender_Name is not null ORDER BY Date asc)  ORDER BY Date desc";
        }
        else if(query!=null && query_keyword==null)
        {
	    	// Lists only the messages of blocked numbers, newest first.
	    	selectQuery = "SELECT * FROM (SELECT * FROM Allsms_Det ORDER BY Date asc) WHERE ("+query+") ORDER BY Date desc";
        }
        else
        {
        	// Keyword matches, less named senders that are not blocked, and the messages of blocked
        	// numbers. With nothing blocked the conditions are null and nothing is displayed
        	selectQuery = "SELECT * FROM (SELECT * FROM Allsms_Det WHERE ("+query_keyword+") EXCEPT SELECT * FROM (SELECT * FROM Allsms_Det WHERE Sender_Name is not null) WHERE ("+neg_query+") UNION SELECT * FROM Allsms_Det WHERE ("+query+") ORDER BY Date asc) ORDER BY Date desc";
        }
		
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	SmsInfo sms = new SmsInfo();
            	sms.setS_id(cursor.getString(0));
            	sms.setThread_id(cursor.getString(1));
            	sms.setType(cursor.getString(2));
            	sms.setStatus(cursor.getString(3));
            	sms.setSpam(cursor.getString(4));       	
            	sms.setNumber(cursor.getString(5));
            	sms.setBody(cursor.getString(6));
            	sms.setDate(cursor.getString(7));
            	sms.setRead(cursor.getString(8));
            	sms.setSenders_name(cursor.getString(9));
            	
            	inboxSms.add(sms);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
    	return inboxSms;
    }
    
    /**
     * Returns Key_word (index 1) of every Keyword_Det row; a word stored twice comes back twice,
     * and an empty table gives an empty list.
     */
    public ArrayList<String> getBlockedKeywords()
    {
    	ArrayList<String> keywords = new ArrayList<String>();
    	String selectQuery = "SELECT * FROM Keyword_Det";
    	 
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	keywords.add(cursor.getString(1));
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
    	return keywords;
    }
    
    /**
     * Returns Thread_id (index 1) of every Temp_Delete_Det row, duplicates included; an empty
     * table gives an empty list.
     */
    public ArrayList<String> getTempDeleted()
    {
    	ArrayList<String> thread_id = new ArrayList<String>();
    	String selectQuery = "SELECT * FROM Temp_Delete_Det";
    	 
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	thread_id.add(cursor.getString(1));
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
    	return thread_id;
    }
    
    /**
     * Assigns thread ids to stored messages in three steps. It gathers the distinct non-null
     * numbers and merges those where one contains another, inserts each survivor into Thread_Det
     * so it gets a Key_id, then writes a matching Key_id into the message rows. Each call inserts
     * new Thread_Det rows whatever the table already holds, so a match resolves to whichever
     * matching row the table scan returns first.
     */
    public void setThread_idExistingSMS()
    {
    	ArrayList<String> dist_numb = new ArrayList<String>();
    	ArrayList<String> ref_dist_numb = new ArrayList<String>();
    	
    	ArrayList<String> all_numb = new ArrayList<String>();
    	ArrayList<SmsInfo> thread_info = new ArrayList<SmsInfo>();
    	
    	// DISTINCT gives one entry per Number text, and a null Number also gives an entry, which
    	// is removed below.
    	String selectQuery = "SELECT Distinct Number FROM Allsms_Det ORDER BY Date desc";
    	 
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	dist_numb.add(cursor.getString(0));
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
        // Nulls are removed because the equals and contains checks below would throw on them.
        dist_numb.removeAll(Collections.singleton(null));
        
        //check for similar numbers
        for(int i=0;i<dist_numb.size();i++)
        {
        	for(int j=0;j<dist_numb.size();j++)
        	{
        		try{
        			// For ["+919876543210", "9876543210"], at i=0 and j=1 the first contains the
        			// second, so index 0 is removed and "9876543210" is kept. In the reverse
        			// order, the longer one is kept. Of two numbers that contain one another, the
        			// one earlier in the list is dropped.
        			if((!dist_numb.get(i).equals(dist_numb.get(j))) && (dist_numb.get(i).contains(dist_numb.get(j))) || ((!dist_numb.get(j).equals(dist_numb.get(i))) && (dist_numb.get(j).contains(dist_numb.get(i)))))
        			{
        				ref_dist_numb.add(dist_numb.get(j));
        				// The next number moves into index i, so i is looked at again.
        				dist_numb.remove(i--);
        				break;
        			}
        		}catch(Exception e){ System.out.println("Existing Thread excp"+e);}
        	}
        }
        
        //insert numbers in db
        for(int i=0;i<dist_numb.size();i++)
        {
        	// Each insert gets the next autoincrement Key_id, which becomes the Thread_id of that
        	// number's messages.
        	db = this.getWritableDatabase();
    		ContentValues values = new ContentValues();
    		values.put("Number", dist_numb.get(i));
            // Inserting Row
    		db.insert("Thread_Det", null, values);
    		db.close(); // Closing database connection	
    	}
        
        
        // Unlike the first query, this keeps one entry per message, so a number appears as often
        // as it has messages.
        selectQuery = "SELECT Number FROM Allsms_Det ORDER BY Date desc";
   	 
        db = this.getReadableDatabase();
        cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	all_numb.add(cursor.getString(0));
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
        selectQuery = "SELECT * FROM Thread_Det";
   	 
        db = this.getReadableDatabase();
        cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	SmsInfo sms = new SmsInfo();
            	// Key_id at index 0 becomes the thread id, and Number at index 1 is the text to
            	// match.
            	sms.setThread_id(cursor.getString(0));
            	sms.setNumber(cursor.getString(1));
            	
            	thread_info.add(sms);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
        
        all_numb.removeAll(Collections.singleton(null));
        for(int i=0;i<all_numb.size();i++)
        {
        	// Empty numbers are skipped because every string contains the empty string, so such a
        	// number would match the first thread.
        	if(!all_numb.get(i).equalsIgnoreCase(""))
        	{
        		for(int j=0;j<thread_info.size();j++)
        		{
        			if(!thread_info.get(j).getNumber().equalsIgnoreCase(""))
        			{
        				// A message number and a thread number are linked when either one contains
        				// the other, for example message "0123456789" and thread "+910123456789".
        				// Every Allsms_Det row whose Number ends with the message number then
        				// takes that thread's Key_id. The first matching thread row wins, as in
        				// getThread_id, so a row that it made during the import keeps the number's
        				// messages in one thread.
        				if(all_numb.get(i).contains(thread_info.get(j).getNumber()) || thread_info.get(j).getNumber().contains(all_numb.get(i)))
        				{
                			db = this.getWritableDatabase();
                			String[] ss = {"%"+all_numb.get(i)};
                			ContentValues values = new ContentValues();
                			values.put("Thread_id", thread_info.get(j).getThread_id());
                			db.update("Allsms_Det", values, "Number LIKE ?", ss);
                    		db.close();
                    		break;
        				}
                	}
        		}
        	}
        }
    }
    
    /**
     * Returns every Allsms_Det row, spam or not, newest first by Date text.
     */
    public ArrayList<SmsInfo> getAllRecs()
    {
    	ArrayList<SmsInfo> inboxSms = new ArrayList<SmsInfo>();  
    	String selectQuery;
   	
    	selectQuery = "SELECT * FROM Allsms_Det ORDER BY Date desc";
		        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	SmsInfo sms = new SmsInfo();
            	sms.setS_id(cursor.getString(0));
            	sms.setThread_id(cursor.getString(1));
            	sms.setType(cursor.getString(2));
            	sms.setStatus(cursor.getString(3));
            	sms.setSpam(cursor.getString(4));       	
            	sms.setNumber(cursor.getString(5));
            	sms.setBody(cursor.getString(6));
            	sms.setDate(cursor.getString(7));
            	sms.setRead(cursor.getString(8));
            	sms.setSenders_name(cursor.getString(9));
            	
            	inboxSms.add(sms);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
    	return inboxSms;
    }
    
    /**
     * Finds the Thread_Det Key_id for a number, matching by exact text under ten characters and by
     * containment either way from ten up, and creates a row when none matches. With a row holding
     * "9876543210", the input "+919876543210" returns that row's id, while "12345" matches only a
     * row holding exactly "12345".
     */
    public String getThread_id(String number)
    {
    	ArrayList<SmsInfo> thread_info = new ArrayList<SmsInfo>();
    	
    	String thread_id = null;
    	String selectQuery = "SELECT * FROM Thread_Det";
    	 
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	SmsInfo sms = new SmsInfo();
            	sms.setThread_id(cursor.getString(0));
            	sms.setNumber(cursor.getString(1));
            	
            	thread_info.add(sms);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
        boolean flag = false;
        for(int i=0;i<thread_info.size();i++)
        {
        	if(number.length()<10)//if number has fewer than 10 characters check exact equality
        	{
        		if(number.equals(thread_info.get(i).getNumber()))
        		{
        			thread_id = thread_info.get(i).getThread_id();
        			flag = true;
        			break;
        		}
        		flag = false;
        	}
        	else
        	{
        		if(number.contains(thread_info.get(i).getNumber()) || thread_info.get(i).getNumber().contains(number))
        		{
        			thread_id = thread_info.get(i).getThread_id();
        			flag = true;
        			break;
        		}
        		flag = false;
        	}
        }
        
        if(flag==false)
        {
        	// No row matched, so the number gets its own Thread_Det row and a fresh autoincrement
        	// Key_id.
        	db = this.getWritableDatabase();
    		ContentValues values = new ContentValues();
    		values.put("Number", number);
            // Inserting Row
    		db.insert("Thread_Det", null, values);
    		db.close(); // Closing database connection

            //reload thread table including the new row
            selectQuery = "SELECT * FROM Thread_Det";
       	 
            db = this.getReadableDatabase();
            cursor = db.rawQuery(selectQuery, null);
            // looping through all rows and adding to list
            if (cursor.moveToFirst())
            {
                do 
                {
                	SmsInfo sms = new SmsInfo();
                	sms.setThread_id(cursor.getString(0));
                	sms.setNumber(cursor.getString(1));
                	
                	// Reloaded rows are appended after the rows already in the list. Those earlier
                	// rows are known not to match, so the search below stops at the newly stored
                	// row.
                	thread_info.add(sms);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
            db.close(); // Closing database connection
            
            for(int i=0;i<thread_info.size();i++)
            {
            	if(number.length()<10)//if number has fewer than 10 characters check exact equality
            	{
            		if(number.equals(thread_info.get(i).getNumber()))
            		{
            			thread_id = thread_info.get(i).getThread_id();
            			break;
            		}
            	}
            	else
            	{
            		if(number.contains(thread_info.get(i).getNumber()) || thread_info.get(i).getNumber().contains(number))
            		{
            			thread_id = thread_info.get(i).getThread_id();
            			break;
            		}
            	}
            }
        }

        return thread_id;
    }
    
        /**
         * Returns the Number stored for a Key_id, or null when no row has it. Key_id is the
         * primary key, so at most one row is read.
         */
        public String getThread_name(String thread_id)
        {	
        	String thread_name = null;
        	String selectQuery = "SELECT * FROM Thread_Det WHERE Key_id= ?";
        	 
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{thread_id});
            // looping through all rows and adding to list
            if (cursor.moveToFirst())
            {
                do 
                {
                	 thread_name = cursor.getString(1);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
            db.close(); // Closing database connection
            
            return thread_name;
        }
    
    /**
     * Looks up an existing thread without creating one and without getThread_id's ten-character
     * rule. A stored number and the given one match when either contains the other, so "123"
     * matches a thread for "9876512345". Returns null when nothing matches.
     */
    public String getContactThread_id(String number)
    {
    	ArrayList<SmsInfo> thread_info = new ArrayList<SmsInfo>();
    	
    	String thread_id = null;
    	String selectQuery = "SELECT * FROM Thread_Det";
    	 
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	SmsInfo sms = new SmsInfo();
            	sms.setThread_id(cursor.getString(0));
            	sms.setNumber(cursor.getString(1));
            	
            	thread_info.add(sms);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
        for(int i=0;i<thread_info.size();i++)
        {
        	if(number.contains(thread_info.get(i).getNumber()) || thread_info.get(i).getNumber().contains(number))
        	{
        		thread_id = thread_info.get(i).getThread_id();
        		break;
        	}
        }
   
        return thread_id;
    }
    
    /**
     * Returns all messages of one thread, oldest first, whatever their Spam flag or keywords;
     * thread_id is bound as a parameter rather than written into the SQL.
     */
    public ArrayList<SmsInfo> getConversations(String thread_id)
    {
    	ArrayList<SmsInfo> conversation = new ArrayList<SmsInfo>();  
    	String selectQuery;
    		
    	selectQuery = "SELECT * FROM Allsms_Det WHERE Thread_id= ? ORDER BY Date asc";
		
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{thread_id});
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	SmsInfo sms = new SmsInfo();
            	sms.setS_id(cursor.getString(0));
            	sms.setThread_id(cursor.getString(1));
            	sms.setType(cursor.getString(2));
            	sms.setStatus(cursor.getString(3));
            	sms.setSpam(cursor.getString(4));
            	sms.setNumber(cursor.getString(5));
            	sms.setBody(cursor.getString(6));
            	sms.setDate(cursor.getString(7));
            	sms.setRead(cursor.getString(8));
            	sms.setSenders_name(cursor.getString(9));
            	
            	conversation.add(sms);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
    	return conversation;
    }
    
    /**
     * LIMIT ?,? takes an offset and then a count, so l_limit "20" with u_limit "10" returns the
     * 21st to 30th oldest messages. Both are bound as text and must be whole numbers for SQLite to
     * accept them.
     */
    public ArrayList<SmsInfo> getConversationsLimit(String thread_id, String l_limit, String u_limit)
    {
    	ArrayList<SmsInfo> conversation = new ArrayList<SmsInfo>();  
    	String selectQuery;
    		
    	selectQuery = "SELECT * FROM Allsms_Det WHERE Thread_id= ? ORDER BY Date asc LIMIT ?,?";
		
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{thread_id, l_limit, u_limit});
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	SmsInfo sms = new SmsInfo();
            	sms.setS_id(cursor.getString(0));
            	sms.setThread_id(cursor.getString(1));
            	sms.setType(cursor.getString(2));
            	sms.setStatus(cursor.getString(3));
            	sms.setSpam(cursor.getString(4));
            	sms.setNumber(cursor.getString(5));
            	sms.setBody(cursor.getString(6));
            	sms.setDate(cursor.getString(7));
            	sms.setRead(cursor.getString(8));
            	sms.setSenders_name(cursor.getString(9));
            	
            	conversation.add(sms);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
    	return conversation;
    }
    
    /**
     * Returns messages of one thread whose body holds none of the blocked keywords, oldest first;
     * blocked numbers are not consulted. The keyword chain is written into the SQL, which leaves
     * the thread id as the only bound parameter.
     */
    public ArrayList<SmsInfo> getConversationsNotBlocked(String thread_id)
    {
    	ArrayList<SmsInfo> conversation = new ArrayList<SmsInfo>();  
    	String selectQuery;
    	
        String pick_keyword = "SELECT Key_word FROM Keyword_Det";
    	SQLiteDatabase db2 = this.getReadableDatabase();
        Cursor cursor2 = db2.rawQuery(pick_keyword, null);
        String query_keyword = null;
        if (cursor2.moveToFirst())
        {
            do 
            {
            	if(query_keyword==null)
            	{
            		String keyword = cursor2.getString(0);
            		// Under this AND of NOT LIKE conditions, the body must contain none of the
            		// keywords to be kept.
            		query_keyword = "Body NOT LIKE "+containsPattern(keyword);
            	}
            	else
            	{
            		query_keyword = query_keyword+" AND Body NOT LIKE "+containsPattern(cursor2.getString(0));
            	}	
            }
            while (cursor2.moveToNext());
        }
        else
        {
        	query_keyword = null;
        }
    	cursor2.close();
        db2.close();
    	
        if(query_keyword==null)
        {	
        	selectQuery = "SELECT * FROM Allsms_Det WHERE Thread_id= ? ORDER BY Date asc";
        }
        else
        {
        	selectQuery = "SELECT * FROM (SELECT * FROM Allsms_Det WHERE Thread_id= ?) WHERE "+query_keyword+" ORDER BY Date asc";
        }
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{thread_id});
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	SmsInfo sms = new SmsInfo();
            	sms.setS_id(cursor.getString(0));
            	sms.setThread_id(cursor.getString(1));
            	sms.setType(cursor.getString(2));
            	sms.setStatus(cursor.getString(3));
            	sms.setSpam(cursor.getString(4));
            	sms.setNumber(cursor.getString(5));
            	sms.setBody(cursor.getString(6));
            	sms.setDate(cursor.getString(7));
            	sms.setRead(cursor.getString(8));
            	sms.setSenders_name(cursor.getString(9));
            	
            	conversation.add(sms);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
    	return conversation;
    }
    
    /**
     * Paged form of getConversationsNotBlocked. The offset and count apply after keyword
     * filtering, so page boundaries count only the messages that are kept.
     */
    public ArrayList<SmsInfo> getConversationsNotBlockedLimit(String thread_id, String l_limit, String u_limit)
    {
    	ArrayList<SmsInfo> conversation = new ArrayList<SmsInfo>();  
    	String selectQuery;
    	
        String pick_keyword = "SELECT Key_word FROM Keyword_Det";
    	SQLiteDatabase db2 = this.getReadableDatabase();
        Cursor cursor2 = db2.rawQuery(pick_keyword, null);
        String query_keyword = null;
        if (cursor2.moveToFirst())
        {
            do 
            {
            	if(query_keyword==null)
            	{
            		String keyword = cursor2.getString(0);
            		query_keyword = "Body NOT LIKE "+containsPattern(keyword);
            	}
            	else
            	{
            		query_keyword = query_keyword+" AND Body NOT LIKE "+containsPattern(cursor2.getString(0));
            	}	
            }
            while (cursor2.moveToNext());
        }
        else
        {
        	query_keyword = null;
        }
    	cursor2.close();
        db2.close();
    	
        if(query_keyword==null)
        {	
        	selectQuery = "SELECT * FROM Allsms_Det WHERE Thread_id= ? ORDER BY Date asc LIMIT ?,?";
        }
        else
        {
        	selectQuery = "SELECT * FROM (SELECT * FROM Allsms_Det WHERE Thread_id= ?) WHERE "+query_keyword+" ORDER BY Date asc LIMIT ?,?";
        }
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{thread_id, l_limit, u_limit});
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	SmsInfo sms = new SmsInfo();
            	sms.setS_id(cursor.getString(0));
            	sms.setThread_id(cursor.getString(1));
            	sms.setType(cursor.getString(2));
            	sms.setStatus(cursor.getString(3));
            	sms.setSpam(cursor.getString(4));
            	sms.setNumber(cursor.getString(5));
            	sms.setBody(cursor.getString(6));
            	sms.setDate(cursor.getString(7));
            	sms.setRead(cursor.getString(8));
            	sms.setSenders_name(cursor.getString(9));
            	
            	conversation.add(sms);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
    	return conversation;
    }
    
    /**
     * Returns messages of one thread whose body holds at least one blocked keyword; with no
     * keywords stored, the whole thread is returned.
     */
    public ArrayList<SmsInfo> getConversationsBlocked(String thread_id)
    {
    	ArrayList<SmsInfo> conversation = new ArrayList<SmsInfo>();  
    	String selectQuery;
    	
        String pick_keyword = "SELECT Key_word FROM Keyword_Det";
    	SQLiteDatabase db2 = this.getReadableDatabase();
        Cursor cursor2 = db2.rawQuery(pick_keyword, null);
        String query_keyword = null;
        if (cursor2.moveToFirst())
        {
            do 
            {
            	if(query_keyword==null)
            	{
            		String keyword = cursor2.getString(0);
            		// Under this OR of LIKE conditions, the body must contain at least one keyword
            		// to be kept.
            		query_keyword = "Body LIKE "+containsPattern(keyword);
            	}
            	else
            	{
            		query_keyword = query_keyword+" OR Body LIKE "+containsPattern(cursor2.getString(0));
            	}	
            }
            while (cursor2.moveToNext());
        }
        else
        {
        	query_keyword = null;
        }
    	cursor2.close();
        db2.close();
    	
        if(query_keyword==null)
        {	
        	selectQuery = "SELECT * FROM Allsms_Det WHERE Thread_id= ? ORDER BY Date asc";
        }
        else
        {
        	selectQuery = "SELECT * FROM (SELECT * FROM Allsms_Det WHERE Thread_id= ?) WHERE "+query_keyword+" ORDER BY Date asc";
        }
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{thread_id});
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	SmsInfo sms = new SmsInfo();
            	sms.setS_id(cursor.getString(0));
            	sms.setThread_id(cursor.getString(1));
            	sms.setType(cursor.getString(2));
            	sms.setStatus(cursor.getString(3));
            	sms.setSpam(cursor.getString(4));
            	sms.setNumber(cursor.getString(5));
            	sms.setBody(cursor.getString(6));
            	sms.setDate(cursor.getString(7));
            	sms.setRead(cursor.getString(8));
            	sms.setSenders_name(cursor.getString(9));
            	
            	conversation.add(sms);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection

    	return conversation;
    }
    
    /**
     * Paged form of getConversationsBlocked, taking an offset and then a count that apply after
     * the keyword filter.
     */
    public ArrayList<SmsInfo> getConversationsBlockedLimit(String thread_id, String l_limit, String u_limit)
    {
    	ArrayList<SmsInfo> conversation = new ArrayList<SmsInfo>();  
    	String selectQuery;
    	
        String pick_keyword = "SELECT Key_word FROM Keyword_Det";
    	SQLiteDatabase db2 = this.getReadableDatabase();
        Cursor cursor2 = db2.rawQuery(pick_keyword, null);
        String query_keyword = null;
        if (cursor2.moveToFirst())
        {
            do 
            {
            	if(query_keyword==null)
            	{
            		String keyword = cursor2.getString(0);
            		query_keyword = "Body LIKE "+containsPattern(keyword);
            	}
            	else
            	{
            		query_keyword = query_keyword+" OR Body LIKE "+containsPattern(cursor2.getString(0));
            	}	
            }
            while (cursor2.moveToNext());
        }
        else
        {
        	query_keyword = null;
        }
    	cursor2.close();
        db2.close();
    	
        if(query_keyword==null)
        {	
        	selectQuery = "SELECT * FROM Allsms_Det WHERE Thread_id= ? ORDER BY Date asc LIMIT ?,?";
        }
        else
        {
        	selectQuery = "SELECT * FROM (SELECT * FROM Allsms_Det WHERE Thread_id= ?) WHERE "+query_keyword+" ORDER BY Date asc LIMIT ?,?";
        }
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{thread_id, l_limit, u_limit});
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	SmsInfo sms = new SmsInfo();
            	sms.setS_id(cursor.getString(0));
            	sms.setThread_id(cursor.getString(1));
            	sms.setType(cursor.getString(2));
            	sms.setStatus(cursor.getString(3));
            	sms.setSpam(cursor.getString(4));
            	sms.setNumber(cursor.getString(5));
            	sms.setBody(cursor.getString(6));
            	sms.setDate(cursor.getString(7));
            	sms.setRead(cursor.getString(8));
            	sms.setSenders_name(cursor.getString(9));
            	
            	conversation.add(sms);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection

    	return conversation;
    }
    
    /**
     * P_number goes into each item's number and P_name into its sender name; an empty table gives
     * an empty list.
     */
    public ArrayList<SmsInfo> getBlockedPeople()
    {
    	ArrayList<SmsInfo> blocked_people = new ArrayList<SmsInfo>();
    	String selectQuery = "SELECT * FROM People_Det";
    	 
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	SmsInfo sms = new SmsInfo();
            	sms.setNumber(cursor.getString(0));
            	sms.setSenders_name(cursor.getString(1));
            	
            	blocked_people.add(sms);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
    	return blocked_people;
    }
    
    /**
     * Uses case-insensitive containment, so a stored "win" flags "WIN now". An underscore in a
     * stored keyword is taken literally here, while the LIKE queries treat it as any single
     * character. An empty table gives false.
     */
    public boolean checkKeywordRec(String word)
    {
    	boolean flag = false;
    	String selectQuery = "SELECT * FROM Keyword_Det";
    	 
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do 
            {
            	//Case-insensitive match against the blocked keyword
            	if(word.toLowerCase().contains(cursor.getString(1).toLowerCase()))
            	{
            		flag=true;
            		break;
            	}
            	else
            	{
            		flag=false;
            	}
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
    	return flag;
    }
    
    /**
     * Counts Keyword_Det rows by stepping through them, so an empty table gives 0.
     */
    public int countKeywordRec()
    {
    	int cnt=0;
    	String selectQuery = "SELECT * FROM Keyword_Det";
    	 
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // counting all rows
        if (cursor.moveToFirst())
        {
            do 
            {
            	cnt = cnt+1;
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        
    	return cnt;
    }
    
    public void deleteSms(String thread_id)
    {
    	// One call removes every message in the thread.
    	String[] tid = {thread_id};
    	
    	SQLiteDatabase db = this.getWritableDatabase();
        // Deleting Row
    	db.delete("Allsms_Det", "Thread_id = ?", tid);
		db.close(); // Closing database connection		
    }
    
    /**
     * Removes every blocked number ending with S_number, so "3210" would also remove "9876543210".
     */
    public void deleteBlockedPeople(String S_number)
    {
    	String[] snumber = {"%"+S_number};
    	
    	SQLiteDatabase db = this.getWritableDatabase();
        // Deleting Row
    	//LIKE '%number'
    	db.delete("People_Det", "P_number LIKE ?", snumber);
		db.close(); // Closing database connection	
    }
    
    /**
     * Exact, case-sensitive match on the stored text, which insertKeywords cleaned. After
     * inserting "free!!" the row holds "free", so deleting "free!!" removes nothing. All copies of
     * a word stored twice are removed.
     */
    public void deleteBlockedKeyword(String word)
    {
    	String[] keyword = {word};
    	
    	SQLiteDatabase db = this.getWritableDatabase();
        // Deleting Row
    	db.delete("Keyword_Det", "Key_word = ?", keyword);
		db.close(); // Closing database connection	
    }
    
    /**
     * Removes only rows whose Number is the empty string; rows with a null Number don't satisfy
     * Number = ? and stay.
     */
    public void deleteBlankNumber()
    {
    	String[] blank = {""};
    	
    	SQLiteDatabase db = this.getWritableDatabase();
        // Deleting Row
    	db.delete("Allsms_Det", "Number = ?", blank);
		db.close(); // Closing database connection	
    }
    
    /**
     * Empties Temp_Delete_Det, dropping every thread id that insertTempDeletedData recorded.
     */
    public void tempdeleteSms()
    {
    	SQLiteDatabase db = this.getWritableDatabase();
        // Deleting Row
		db.delete("Temp_Delete_Det", null, null);
		db.close(); // Closing database connection
    }
    
    public void DeletetempNewSms()
    {
    	SQLiteDatabase db = this.getWritableDatabase();
        // Deleting Row
		db.delete("Newsms_Det", null, null);
		db.close(); // Closing database connection
    }
    
    /**
     * Empties Allsms_Det and Thread_Det, where an import that was cut short left its rows.
     */
    public void deleteImportedSms()
    {
    	SQLiteDatabase db = this.getWritableDatabase();
        // Deleting Row
		db.delete("Allsms_Det", null, null);
		// AUTOINCREMENT still remembers the highest Key_id, so threads created afterwards get ids
		// above those of the deleted rows.
		db.delete("Thread_Det", null, null);
		db.close(); // Closing database connection
    }
    
    /**
     * Empties Sentsms_Det entirely.
     */
    public void DeletetempSentSms()
    {
    	SQLiteDatabase db = this.getWritableDatabase();
        // Deleting Row
		db.delete("Sentsms_Det", null, null);
		db.close(); // Closing database connection
    }
    
    /**
     * Marks every message of the thread as read; the integer 1 is stored as the text '1' because
     * Read has TEXT affinity.
     */
    public void updateSms(String thread_id)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
    	String[] ss = {thread_id};
    	ContentValues values = new ContentValues();
    	values.put("Read", 1);
    	db.update("Allsms_Det", values, "Thread_id=?",ss);
        db.close();
    }
    
    
    /**
     * Naming a sender also sets its Spam flag to "0", which lets the row pass the Spam=0 queries;
     * only the row with this S_id changes.
     */
    public void updateContact(String sid, String Name)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
    	String[] ss = {sid};
    	ContentValues values = new ContentValues();
    	values.put("Spam", "0");
    	values.put("Sender_Name", Name);
    	db.update("Allsms_Det", values, "S_id=?",ss);
        db.close();
    }
    
    /**
     * Does the reverse of updateContact: the row is flagged spam again and loses its name, so
     * getAllNullContacts returns it once more.
     */
    public void clearContact(String sid)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
    	String[] ss = {sid};
    	ContentValues values = new ContentValues();
    	values.put("Spam", "1");
    	values.putNull("Sender_Name");
    	db.update("Allsms_Det", values, "S_id=?",ss);
        db.close();
    }
    
    /**
     * Runs each line of a raw resource as one SQL statement through execSQL, which takes a single
     * statement, and returns how many lines it ran. A failing statement throws SQLException and
     * ends the loop, leaving the earlier statements applied.
     */
    public int insertFromFile(Context context, int resourceId) throws IOException {
        SQLiteDatabase db = this.getWritableDatabase();
        // Reseting Counter  
        int result = 0;

        // Open the resource  
        InputStream insertsStream = context.getResources().openRawResource(resourceId);
        BufferedReader insertReader = new BufferedReader(new InputStreamReader(insertsStream));

        // Iterate through lines (assuming each insert has its own line and theres no other stuff)  
        while (insertReader.ready()) {
            // readLine returns each line without its line terminator.
            String insertStmt = insertReader.readLine();
            db.execSQL(insertStmt);
            result++;
        }
        insertReader.close();

        // Returning number of executed statements  
        return result;
    }    
    
}
