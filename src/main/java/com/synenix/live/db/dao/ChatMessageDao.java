/*
 * Maps ChatMessage objects to rows of the CHAT_MESSAGE table through the greenDAO AbstractDao
 * contract. The Properties ordinals, the column order in createTable, the 1-based bind indices in
 * both bindValues methods and the cursor offsets in readKey and both readEntity methods all
 * describe the same 23 columns, so adding, removing or reordering one means changing every one of
 * these places together. The primary key is _id. When an entity is inserted without an id, SQLite
 * assigns one and updateKeyAfterInsert writes the new row id back into the entity, which is what
 * lets later updates and deletes locate the row.
 */
package com.synenix.live.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.synenix.live.bean.ChatMessage;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "CHAT_MESSAGE".
*/
public class ChatMessageDao extends AbstractDao<ChatMessage, Long> {

    /**
     * Must match the quoted table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "CHAT_MESSAGE";

    /**
     * Properties of entity ChatMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's position in a result row, which the read methods add
         * to their offset, and bind indices are that ordinal plus one. The true flag marks _id as
         * the primary key, and the last argument is the SQL column name used in queries.
         */
        public final static Property _id = new Property(0, Long.class, "_id", true, "_id");
        public final static Property MUserId = new Property(1, int.class, "mUserId", false, "M_USER_ID");
        public final static Property MTargetId = new Property(2, int.class, "mTargetId", false, "M_TARGET_ID");
        public final static Property MContent = new Property(3, String.class, "mContent", false, "M_CONTENT");
        public final static Property MTime = new Property(4, long.class, "mTime", false, "M_TIME");
        /**
         * Boolean fields are stored in INTEGER columns as 1 or 0; the bind methods convert on
         * write and the read methods convert back.
         */
        public final static Property MIsMine = new Property(5, boolean.class, "mIsMine", false, "M_IS_MINE");
        public final static Property MContentType = new Property(6, int.class, "mContentType", false, "M_CONTENT_TYPE");
        public final static Property MVoiceTime = new Property(7, int.class, "mVoiceTime", false, "M_VOICE_TIME");
        public final static Property MSpeakerId = new Property(8, int.class, "mSpeakerId", false, "M_SPEAKER_ID");
        public final static Property MContactType = new Property(9, int.class, "mContactType", false, "M_CONTACT_TYPE");
        public final static Property MGroupId = new Property(10, int.class, "mGroupId", false, "M_GROUP_ID");
        public final static Property MGroupNextStep = new Property(11, int.class, "mGroupNextStep", false, "M_GROUP_NEXT_STEP");
        public final static Property MGroupNextStepInterval = new Property(12, int.class, "mGroupNextStepInterval", false, "M_GROUP_NEXT_STEP_INTERVAL");
        public final static Property MSortType = new Property(13, int.class, "mSortType", false, "M_SORT_TYPE");
        public final static Property MIsRead = new Property(14, int.class, "mIsRead", false, "M_IS_READ");
        public final static Property MMsgId = new Property(15, int.class, "mMsgId", false, "M_MSG_ID");
        public final static Property MPhotoType = new Property(16, int.class, "mPhotoType", false, "M_PHOTO_TYPE");
        public final static Property ChatType = new Property(17, int.class, "chatType", false, "CHAT_TYPE");
        public final static Property ShowTime = new Property(18, String.class, "showTime", false, "SHOW_TIME");
        public final static Property Answer_one = new Property(19, String.class, "answer_one", false, "ANSWER_ONE");
        public final static Property Answer_two = new Property(20, String.class, "answer_two", false, "ANSWER_TWO");
        public final static Property HasAnwser = new Property(21, boolean.class, "hasAnwser", false, "HAS_ANWSER");
        public final static Property AnswerType = new Property(22, int.class, "answerType", false, "ANSWER_TYPE");
    }


    /**
     * Builds the DAO from the greenDAO table configuration alone.
     */
    public ChatMessageDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Also passes the session to AbstractDao.
     */
    public ChatMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, creating a table that already exists is a no-op instead of an SQL
        // error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns backed by primitive fields are NOT NULL, while the TEXT columns for the String
        // fields may hold NULL. AUTOINCREMENT on _id has SQLite assign a row id whenever the
        // insert leaves the key NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"CHAT_MESSAGE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: _id
                "\"M_USER_ID\" INTEGER NOT NULL ," + // 1: mUserId
                "\"M_TARGET_ID\" INTEGER NOT NULL ," + // 2: mTargetId
                "\"M_CONTENT\" TEXT," + // 3: mContent
                "\"M_TIME\" INTEGER NOT NULL ," + // 4: mTime
                "\"M_IS_MINE\" INTEGER NOT NULL ," + // 5: mIsMine
                "\"M_CONTENT_TYPE\" INTEGER NOT NULL ," + // 6: mContentType
                "\"M_VOICE_TIME\" INTEGER NOT NULL ," + // 7: mVoiceTime
                "\"M_SPEAKER_ID\" INTEGER NOT NULL ," + // 8: mSpeakerId
                "\"M_CONTACT_TYPE\" INTEGER NOT NULL ," + // 9: mContactType
                "\"M_GROUP_ID\" INTEGER NOT NULL ," + // 10: mGroupId
                "\"M_GROUP_NEXT_STEP\" INTEGER NOT NULL ," + // 11: mGroupNextStep
                "\"M_GROUP_NEXT_STEP_INTERVAL\" INTEGER NOT NULL ," + // 12: mGroupNextStepInterval
                "\"M_SORT_TYPE\" INTEGER NOT NULL ," + // 13: mSortType
                "\"M_IS_READ\" INTEGER NOT NULL ," + // 14: mIsRead
                "\"M_MSG_ID\" INTEGER NOT NULL ," + // 15: mMsgId
                "\"M_PHOTO_TYPE\" INTEGER NOT NULL ," + // 16: mPhotoType
                "\"CHAT_TYPE\" INTEGER NOT NULL ," + // 17: chatType
                "\"SHOW_TIME\" TEXT," + // 18: showTime
                "\"ANSWER_ONE\" TEXT," + // 19: answer_one
                "\"ANSWER_TWO\" TEXT," + // 20: answer_two
                "\"HAS_ANWSER\" INTEGER NOT NULL ," + // 21: hasAnwser
                "\"ANSWER_TYPE\" INTEGER NOT NULL );"); // 22: answerType
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true, dropping a missing table is a no-op instead of an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CHAT_MESSAGE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ChatMessage entity) {
        // The statement may be reused across rows, and a null field is skipped rather than bound.
        // Clearing first makes every skipped slot bind as NULL instead of carrying over the
        // previous entity's value.
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        // A null id leaves slot 1 NULL, so SQLite assigns the key on insert.
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
        // Bind index equals the property ordinal plus one; for example, mUserId has ordinal 1 and
        // binds at index 2.
        stmt.bindLong(2, entity.getMUserId());
        stmt.bindLong(3, entity.getMTargetId());
 
        String mContent = entity.getMContent();
        // A null content string leaves slot 4 NULL, which its nullable TEXT column accepts.
        if (mContent != null) {
            stmt.bindString(4, mContent);
        }
        stmt.bindLong(5, entity.getMTime());
        // Stores true as 1 and false as 0; readEntity treats any nonzero value as true.
        stmt.bindLong(6, entity.getMIsMine() ? 1L: 0L);
        stmt.bindLong(7, entity.getMContentType());
        stmt.bindLong(8, entity.getMVoiceTime());
        stmt.bindLong(9, entity.getMSpeakerId());
        stmt.bindLong(10, entity.getMContactType());
        stmt.bindLong(11, entity.getMGroupId());
        stmt.bindLong(12, entity.getMGroupNextStep());
        stmt.bindLong(13, entity.getMGroupNextStepInterval());
        stmt.bindLong(14, entity.getMSortType());
        stmt.bindLong(15, entity.getMIsRead());
        stmt.bindLong(16, entity.getMMsgId());
        stmt.bindLong(17, entity.getMPhotoType());
        stmt.bindLong(18, entity.getChatType());
 
        String showTime = entity.getShowTime();
        if (showTime != null) {
            stmt.bindString(19, showTime);
        }
 
        String answer_one = entity.getAnswer_one();
        if (answer_one != null) {
            stmt.bindString(20, answer_one);
        }
 
        String answer_two = entity.getAnswer_two();
        if (answer_two != null) {
            stmt.bindString(21, answer_two);
        }
        // The same boolean-to-1/0 conversion as mIsMine, here for ordinal 21.
        stmt.bindLong(22, entity.getHasAnwser() ? 1L: 0L);
        // The final index, 23, is ordinal 22 plus one, so the statement has one slot for every
        // column.
        stmt.bindLong(23, entity.getAnswerType());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, ChatMessage entity) {
        // Repeats the SQLiteStatement version step for step against greenDAO's DatabaseStatement
        // abstraction, so a change to either method must be made to both.
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
        stmt.bindLong(2, entity.getMUserId());
        stmt.bindLong(3, entity.getMTargetId());
 
        String mContent = entity.getMContent();
        if (mContent != null) {
            stmt.bindString(4, mContent);
        }
        stmt.bindLong(5, entity.getMTime());
        stmt.bindLong(6, entity.getMIsMine() ? 1L: 0L);
        stmt.bindLong(7, entity.getMContentType());
        stmt.bindLong(8, entity.getMVoiceTime());
        stmt.bindLong(9, entity.getMSpeakerId());
        stmt.bindLong(10, entity.getMContactType());
        stmt.bindLong(11, entity.getMGroupId());
        stmt.bindLong(12, entity.getMGroupNextStep());
        stmt.bindLong(13, entity.getMGroupNextStepInterval());
        stmt.bindLong(14, entity.getMSortType());
        stmt.bindLong(15, entity.getMIsRead());
        stmt.bindLong(16, entity.getMMsgId());
        stmt.bindLong(17, entity.getMPhotoType());
        stmt.bindLong(18, entity.getChatType());
 
        String showTime = entity.getShowTime();
        if (showTime != null) {
            stmt.bindString(19, showTime);
        }
 
        String answer_one = entity.getAnswer_one();
        if (answer_one != null) {
            stmt.bindString(20, answer_one);
        }
 
        String answer_two = entity.getAnswer_two();
        if (answer_two != null) {
            stmt.bindString(21, answer_two);
        }
        stmt.bindLong(22, entity.getHasAnwser() ? 1L: 0L);
        stmt.bindLong(23, entity.getAnswerType());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Offset 0 relative to the entity's first column is _id; a NULL key is returned as null
        // rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ChatMessage readEntity(Cursor cursor, int offset) {
        // Passes the columns to the ChatMessage constructor in ordinal order. The offset lets an
        // entity start mid-row: with offset 5, mTime (ordinal 4) is read from column 9. String
        // columns are checked for NULL first, whereas primitive columns are read directly, since
        // the table declares them NOT NULL.
        ChatMessage entity = new ChatMessage(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.getInt(offset + 1), // mUserId
            cursor.getInt(offset + 2), // mTargetId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // mContent
            cursor.getLong(offset + 4), // mTime
            cursor.getShort(offset + 5) != 0, // mIsMine
            cursor.getInt(offset + 6), // mContentType
            cursor.getInt(offset + 7), // mVoiceTime
            cursor.getInt(offset + 8), // mSpeakerId
            cursor.getInt(offset + 9), // mContactType
            cursor.getInt(offset + 10), // mGroupId
            cursor.getInt(offset + 11), // mGroupNextStep
            cursor.getInt(offset + 12), // mGroupNextStepInterval
            cursor.getInt(offset + 13), // mSortType
            cursor.getInt(offset + 14), // mIsRead
            cursor.getInt(offset + 15), // mMsgId
            cursor.getInt(offset + 16), // mPhotoType
            cursor.getInt(offset + 17), // chatType
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // showTime
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // answer_one
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // answer_two
            cursor.getShort(offset + 21) != 0, // hasAnwser
            cursor.getInt(offset + 22) // answerType
        );
        // Returns a newly built object; the three-argument readEntity fills an existing one
        // instead.
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ChatMessage entity, int offset) {
        // Overwrites all 23 fields of a caller-supplied entity in place, using the same offsets
        // and null handling as the constructor-based readEntity.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMUserId(cursor.getInt(offset + 1));
        entity.setMTargetId(cursor.getInt(offset + 2));
        entity.setMContent(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMTime(cursor.getLong(offset + 4));
        // Turns the stored 1 or 0 back into a boolean, so any nonzero value reads as true.
        entity.setMIsMine(cursor.getShort(offset + 5) != 0);
        entity.setMContentType(cursor.getInt(offset + 6));
        entity.setMVoiceTime(cursor.getInt(offset + 7));
        entity.setMSpeakerId(cursor.getInt(offset + 8));
        entity.setMContactType(cursor.getInt(offset + 9));
        entity.setMGroupId(cursor.getInt(offset + 10));
        entity.setMGroupNextStep(cursor.getInt(offset + 11));
        entity.setMGroupNextStepInterval(cursor.getInt(offset + 12));
        entity.setMSortType(cursor.getInt(offset + 13));
        entity.setMIsRead(cursor.getInt(offset + 14));
        entity.setMMsgId(cursor.getInt(offset + 15));
        entity.setMPhotoType(cursor.getInt(offset + 16));
        entity.setChatType(cursor.getInt(offset + 17));
        entity.setShowTime(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setAnswer_one(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setAnswer_two(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setHasAnwser(cursor.getShort(offset + 21) != 0);
        entity.setAnswerType(cursor.getInt(offset + 22));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(ChatMessage entity, long rowId) {
        // Copies the row id SQLite assigned into the entity and also returns it as the key; for
        // example, an insert that produces row id 42 leaves the entity's _id set to 42.
        entity.set_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ChatMessage entity) {
        // Returns null for a null entity, and also for an entity that has not yet been inserted
        // and so has no _id.
        if(entity != null) {
            return entity.get_id();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(ChatMessage entity) {
        // Unlike getKey, this expects a non-null entity; the result becomes true once _id is set,
        // for example after updateKeyAfterInsert.
        return entity.get_id() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that entities of this type can be updated in place and
        // refreshed from their rows.
        return true;
    }
    
}
