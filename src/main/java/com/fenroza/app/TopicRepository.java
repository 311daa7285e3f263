/*
 * Stores topics in one SQLite table through a single shared helper instance. Saving inserts only
 * topics whose topic_id is not stored yet, updates change selected columns of rows matched by
 * topic_id, and reads rebuild Topic objects by column position. Each public method is synchronized
 * on the instance, opens the database and closes it before returning.
 */
package com.fenroza.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenroza.app.datamodel.Topic;

import java.util.ArrayList;
import java.util.List;

public final class TopicRepository extends SQLiteOpenHelper {

   private static TopicRepository instance;
   private final static String DATABASE_NAME = "fenroza.db";
   private static final String TABLE_TOPICS = "topics";
   private static final int DATABASE_VERSION = 1;

   // Topics table column names
   private static final String KEY_ID = "id";
   private static final String KEY_TOPIC_ID = "topic_id";
   private static final String KEY_TOPIC_TITLE = "topic_title";
   private static final String KEY_TOPIC_IMAGE_URL = "topic_image_url";
   private static final String KEY_TOPIC_COLOR_CODE = "topic_color_code";
   private static final String KEY_TOPIC_UNIQUE_ID = "topic_unique_id";
   private static final String KEY_TOPIC_IS_FOLLOWING = "topic_is_following";
   private static final String KEY_TOPIC_STORED_IMAGE_PATH = "topic_image_path";

   /**
    * onCreate builds the table in this order and SELECT * returns it the same way, so reads use 1
    * for topic_id through 7 for the stored path. Index 0, the autoincrement key, is never read.
    */
   private static final String[] columns = { KEY_ID, KEY_TOPIC_ID, KEY_TOPIC_TITLE, KEY_TOPIC_IMAGE_URL,
           KEY_TOPIC_COLOR_CODE, KEY_TOPIC_UNIQUE_ID, KEY_TOPIC_IS_FOLLOWING,KEY_TOPIC_STORED_IMAGE_PATH };

   public static TopicRepository getInstance(Context context) {
      if(instance == null)
         instance = new TopicRepository(context.getApplicationContext());
      return instance;
   }

   public synchronized void saveTopics(List<Topic> topics) {
      SQLiteDatabase db = this.getWritableDatabase();
      for(Topic topic: topics) {
         // Stored ids are skipped, not overwritten, so changed titles or images need updateTopics.
         // Each insert is visible to the next check, so a topic listed twice is inserted once.
         if(topicExists(topic)) {
            continue;
         }
         ContentValues values = new ContentValues();
         values.put(columns[1], topic.id);
         values.put(columns[2], topic.title);
         values.put(columns[3], topic.imageUrl);
         values.put(columns[4], topic.colorCode);
         values.put(columns[5], topic.uniqueId);
         // Stored as 1 or 0; reads treat only 1 as following.
         values.put(columns[6], topic.isFollowing? 1:0);
         values.put(columns[7], topic.storedImagePath);
         db.insert(TABLE_TOPICS, null, values);
      }
      db.close();
   }

   public synchronized List<Topic> getAllTopics() {
      List<Topic> topics = new ArrayList<Topic>();
      String selectQuery = "SELECT  * FROM " + TABLE_TOPICS;
      SQLiteDatabase db = getReadableDatabase();
      Cursor cursor = db.rawQuery(selectQuery, null);
      // On an empty table moveToFirst returns false and the list stays empty.
      if (cursor.moveToFirst()) {
         do {
            Topic topic = new Topic();
            topic.id = cursor.getString(1);
            topic.title = cursor.getString(2);
            topic.imageUrl = cursor.getString(3);
            topic.colorCode = cursor.getString(4);
            topic.uniqueId = cursor.getString(5);
            topic.isFollowing = cursor.getInt(6) ==  1;
            topic.storedImagePath = cursor.getString(7);
            topics.add(topic);
         } while (cursor.moveToNext());
      }
      cursor.close();
      db.close();
      return topics;
   }

   public synchronized List<Topic> getFollowedTopics() {
      List<Topic> topics = new ArrayList<Topic>();
      String selectQuery = "SELECT  * FROM " + TABLE_TOPICS;
      SQLiteDatabase db = getReadableDatabase();
      Cursor cursor = db.rawQuery(selectQuery, null);
      if (cursor.moveToFirst()) {
         do {
            // Filtering happens here instead of in SQL, so every row is read.
            boolean followed = cursor.getInt(6) ==  1;
            if(followed) {
               Topic topic = new Topic();
               topic.isFollowing = true;
               topic.id = cursor.getString(1);
               topic.title = cursor.getString(2);
               topic.imageUrl = cursor.getString(3);
               topic.colorCode = cursor.getString(4);
               topic.uniqueId = cursor.getString(5);
               topic.storedImagePath = cursor.getString(7);
               topics.add(topic);
            }
         } while (cursor.moveToNext());
      }
      cursor.close();
      db.close();
      return topics;
   }

   public synchronized void updateTopics(List<Topic> topics) {
      SQLiteDatabase db = this.getWritableDatabase();
      for(Topic topic: topics) {
         ContentValues values = new ContentValues();
         values.put(KEY_TOPIC_IS_FOLLOWING, topic.isFollowing?1:0);
         values.put(KEY_TOPIC_IMAGE_URL, topic.imageUrl);
         values.put(KEY_TOPIC_TITLE, topic.title);
         // Only the following flag, image URL and title change; ids with no stored row are
         // ignored, not inserted.
         db.update(TABLE_TOPICS, values, KEY_TOPIC_ID+ "= ?", new String[]{topic.id});
      }
      db.close();
   }

   public synchronized void updateFollowing(Topic topic) {
      SQLiteDatabase db = this.getWritableDatabase();
      ContentValues values = new ContentValues();
      values.put(KEY_TOPIC_IS_FOLLOWING, topic.isFollowing?1:0);
      db.update(TABLE_TOPICS, values, KEY_TOPIC_ID+ "= ?", new String[]{topic.id});
      db.close();
   }

   private synchronized boolean topicExists(Topic topic) {
      // Leaves the database open because saveTopics keeps inserting after this check; synchronized
      // is reentrant, so that call does not block.
      SQLiteDatabase db = getReadableDatabase();
      Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_TOPICS + " WHERE "
              + KEY_TOPIC_ID + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(topic.id)), null);

      if (cursor != null) {
         int count = cursor.getCount();
         cursor.close();
         return ((count > 0));
      }
      return false;
   }

   public synchronized int getTopicCount() {
      SQLiteDatabase db = this.getReadableDatabase();
      // queryNumEntries returns a long, and the cast assumes the count fits in an int.
      long cnt  = DatabaseUtils.queryNumEntries(db, TABLE_TOPICS);
      db.close();
      return (int)cnt;
   }

   private TopicRepository(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
   }

   @Override
   public synchronized void onCreate(SQLiteDatabase db) {
      // Runs only when the database file is first created and gives topic_is_following INTEGER and
      // every other data column TEXT.
      String CREATE_TOPICS_TABLE = "CREATE TABLE " + TABLE_TOPICS + "("
              + columns[0] + " INTEGER PRIMARY KEY AUTOINCREMENT,"
              + columns[1] + " TEXT," + columns[2] + " TEXT,"
              + columns[3] + " TEXT," + columns[4] + " TEXT,"
              + columns[5] + " TEXT," + columns[6] + " INTEGER," + columns[7] + " TEXT" + ");";
      db.execSQL(CREATE_TOPICS_TABLE);
   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

   }
}
