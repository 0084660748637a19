/*
 * Maps ChatTarget objects to rows of the CHAT_TARGET SQLite table and back, supplying the hooks
 * that greenDAO's AbstractDao calls during inserts, updates and queries. The column order is fixed
 * by the Properties ordinals 0 to 21. createTable declares the columns in that order, both
 * bindValues methods bind statement parameter ordinal+1, and both readEntity methods read cursor
 * column offset+ordinal. The _id column is the Long key: when it is null on insert, the database
 * assigns it and updateKeyAfterInsert copies it into the entity. Nullable columns map to boxed or
 * String fields, and the rest map to int fields stored as NOT NULL.
 */
package com.synenix.live.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.synenix.live.db.entity.ChatTarget;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CHAT_TARGET".
*/
public class ChatTargetDao extends AbstractDao<ChatTarget, Long> {

    /**
     * Must match the quoted table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "CHAT_TARGET";

    /**
     * Properties of entity ChatTarget.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * _id is the only property flagged as primary key (fourth argument true). Ordinal 0 means
         * it is read at cursor offset+0 and bound to parameter 1.
         */
        public final static Property _id = new Property(0, Long.class, "_id", true, "_id");
        /**
         * These ordinals are the positions that createTable, bindValues and readEntity all rely
         * on. Adding or reordering a property means changing all of them together, or values land
         * in the wrong column.
         */
        public final static Property MId = new Property(1, Integer.class, "mId", false, "M_ID");
        public final static Property MUserId = new Property(2, Integer.class, "mUserId", false, "M_USER_ID");
        public final static Property MNickname = new Property(3, String.class, "mNickname", false, "M_NICKNAME");
        public final static Property MHeadImageUrl = new Property(4, String.class, "mHeadImageUrl", false, "M_HEAD_IMAGE_URL");
        /**
         * From here, int.class properties are primitive, so their columns are NOT NULL and
         * readEntity reads them with getInt without an isNull check.
         */
        public final static Property MUnreadNum = new Property(5, int.class, "mUnreadNum", false, "M_UNREAD_NUM");
        public final static Property MDistance = new Property(6, int.class, "mDistance", false, "M_DISTANCE");
        public final static Property MIsGetReply = new Property(7, int.class, "mIsGetReply", false, "M_IS_GET_REPLY");
        public final static Property MTotalStep = new Property(8, int.class, "mTotalStep", false, "M_TOTAL_STEP");
        public final static Property MSpeakerId = new Property(9, int.class, "mSpeakerId", false, "M_SPEAKER_ID");
        public final static Property MIsVip = new Property(10, int.class, "mIsVip", false, "M_IS_VIP");
        public final static Property MKeepLevel = new Property(11, int.class, "mKeepLevel", false, "M_KEEP_LEVEL");
        public final static Property MUserType = new Property(12, int.class, "mUserType", false, "M_USER_TYPE");
        public final static Property MIsFiltered = new Property(13, int.class, "mIsFiltered", false, "M_IS_FILTERED");
        public final static Property MEnable = new Property(14, int.class, "mEnable", false, "M_ENABLE");
        public final static Property MVideoPrice = new Property(15, int.class, "mVideoPrice", false, "M_VIDEO_PRICE");
        public final static Property MAudioPrice = new Property(16, int.class, "mAudioPrice", false, "M_AUDIO_PRICE");
        public final static Property MHaveRedEnvelope = new Property(17, int.class, "mHaveRedEnvelope", false, "M_HAVE_RED_ENVELOPE");
        public final static Property MIsOpenRedEnvelope = new Property(18, int.class, "mIsOpenRedEnvelope", false, "M_IS_OPEN_RED_ENVELOPE");
        /**
         * mTitle breaks the run of int properties: it is a nullable String, so its column is TEXT
         * without NOT NULL and it is bound and read with null checks.
         */
        public final static Property MTitle = new Property(19, String.class, "mTitle", false, "M_TITLE");
        public final static Property MLevel = new Property(20, int.class, "mLevel", false, "M_LEVEL");
        public final static Property Noble = new Property(21, int.class, "noble", false, "NOBLE");
    }


    /**
     * Builds the DAO without a session; the two-argument form below ties it to a DaoSession.
     */
    public ChatTargetDao(DaoConfig config) {
        super(config);
    }
    
    public ChatTargetDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "CHAT_TARGET"
        // (...), so running it against an existing schema does nothing instead of failing with an
        // SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on _id keeps SQLite from reusing the row ids of deleted rows. NOT NULL
        // appears only on columns backed by primitive int fields.
        db.execSQL("CREATE TABLE " + constraint + "\"CHAT_TARGET\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: _id
                "\"M_ID\" INTEGER," + // 1: mId
                "\"M_USER_ID\" INTEGER," + // 2: mUserId
                "\"M_NICKNAME\" TEXT," + // 3: mNickname
                "\"M_HEAD_IMAGE_URL\" TEXT," + // 4: mHeadImageUrl
                "\"M_UNREAD_NUM\" INTEGER NOT NULL ," + // 5: mUnreadNum
                "\"M_DISTANCE\" INTEGER NOT NULL ," + // 6: mDistance
                "\"M_IS_GET_REPLY\" INTEGER NOT NULL ," + // 7: mIsGetReply
                "\"M_TOTAL_STEP\" INTEGER NOT NULL ," + // 8: mTotalStep
                "\"M_SPEAKER_ID\" INTEGER NOT NULL ," + // 9: mSpeakerId
                "\"M_IS_VIP\" INTEGER NOT NULL ," + // 10: mIsVip
                "\"M_KEEP_LEVEL\" INTEGER NOT NULL ," + // 11: mKeepLevel
                "\"M_USER_TYPE\" INTEGER NOT NULL ," + // 12: mUserType
                "\"M_IS_FILTERED\" INTEGER NOT NULL ," + // 13: mIsFiltered
                "\"M_ENABLE\" INTEGER NOT NULL ," + // 14: mEnable
                "\"M_VIDEO_PRICE\" INTEGER NOT NULL ," + // 15: mVideoPrice
                "\"M_AUDIO_PRICE\" INTEGER NOT NULL ," + // 16: mAudioPrice
                "\"M_HAVE_RED_ENVELOPE\" INTEGER NOT NULL ," + // 17: mHaveRedEnvelope
                "\"M_IS_OPEN_RED_ENVELOPE\" INTEGER NOT NULL ," + // 18: mIsOpenRedEnvelope
                "\"M_TITLE\" TEXT," + // 19: mTitle
                "\"M_LEVEL\" INTEGER NOT NULL ," + // 20: mLevel
                "\"NOBLE\" INTEGER NOT NULL );"); // 21: noble
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists true gives DROP TABLE IF EXISTS "CHAT_TARGET", which succeeds when the table is
        // absent; with false, a missing table is an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CHAT_TARGET\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ChatTarget entity) {
        // The clear is needed because the statement is reused. A null field below is skipped
        // rather than bound, so without the clear it would keep the previous entity's value
        // instead of NULL.
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        // When _id is null, parameter 1 stays NULL, so on insert SQLite assigns a new row id.
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
 
        Integer mId = entity.getMId();
        if (mId != null) {
            stmt.bindLong(2, mId);
        }
 
        Integer mUserId = entity.getMUserId();
        if (mUserId != null) {
            stmt.bindLong(3, mUserId);
        }
 
        String mNickname = entity.getMNickname();
        if (mNickname != null) {
            stmt.bindString(4, mNickname);
        }
 
        String mHeadImageUrl = entity.getMHeadImageUrl();
        if (mHeadImageUrl != null) {
            stmt.bindString(5, mHeadImageUrl);
        }
        // Primitive fields are bound unconditionally, always at ordinal plus one; for example,
        // mUnreadNum (ordinal 5) goes to parameter 6.
        stmt.bindLong(6, entity.getMUnreadNum());
        stmt.bindLong(7, entity.getMDistance());
        stmt.bindLong(8, entity.getMIsGetReply());
        stmt.bindLong(9, entity.getMTotalStep());
        stmt.bindLong(10, entity.getMSpeakerId());
        stmt.bindLong(11, entity.getMIsVip());
        stmt.bindLong(12, entity.getMKeepLevel());
        stmt.bindLong(13, entity.getMUserType());
        stmt.bindLong(14, entity.getMIsFiltered());
        stmt.bindLong(15, entity.getMEnable());
        stmt.bindLong(16, entity.getMVideoPrice());
        stmt.bindLong(17, entity.getMAudioPrice());
        stmt.bindLong(18, entity.getMHaveRedEnvelope());
        stmt.bindLong(19, entity.getMIsOpenRedEnvelope());
 
        // Bound at parameter 20 because mTitle has ordinal 19; a null title leaves the parameter
        // NULL.
        String mTitle = entity.getMTitle();
        if (mTitle != null) {
            stmt.bindString(20, mTitle);
        }
        stmt.bindLong(21, entity.getMLevel());
        stmt.bindLong(22, entity.getNoble());
    }

    /**
     * Same binding as the DatabaseStatement overload, but for a raw Android SQLiteStatement, so
     * any column change must be made in both methods.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ChatTarget entity) {
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
 
        Integer mId = entity.getMId();
        if (mId != null) {
            stmt.bindLong(2, mId);
        }
 
        Integer mUserId = entity.getMUserId();
        if (mUserId != null) {
            stmt.bindLong(3, mUserId);
        }
 
        String mNickname = entity.getMNickname();
        if (mNickname != null) {
            stmt.bindString(4, mNickname);
        }
 
        String mHeadImageUrl = entity.getMHeadImageUrl();
        if (mHeadImageUrl != null) {
            stmt.bindString(5, mHeadImageUrl);
        }
        stmt.bindLong(6, entity.getMUnreadNum());
        stmt.bindLong(7, entity.getMDistance());
        stmt.bindLong(8, entity.getMIsGetReply());
        stmt.bindLong(9, entity.getMTotalStep());
        stmt.bindLong(10, entity.getMSpeakerId());
        stmt.bindLong(11, entity.getMIsVip());
        stmt.bindLong(12, entity.getMKeepLevel());
        stmt.bindLong(13, entity.getMUserType());
        stmt.bindLong(14, entity.getMIsFiltered());
        stmt.bindLong(15, entity.getMEnable());
        stmt.bindLong(16, entity.getMVideoPrice());
        stmt.bindLong(17, entity.getMAudioPrice());
        stmt.bindLong(18, entity.getMHaveRedEnvelope());
        stmt.bindLong(19, entity.getMIsOpenRedEnvelope());
 
        String mTitle = entity.getMTitle();
        if (mTitle != null) {
            stmt.bindString(20, mTitle);
        }
        stmt.bindLong(21, entity.getMLevel());
        stmt.bindLong(22, entity.getNoble());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row (0 for a plain query on
        // this table), so the key sits at offset+0. A NULL key becomes a null Long.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public ChatTarget readEntity(Cursor cursor, int offset) {
        // Each column is read at offset plus its property ordinal; with offset 3, for instance,
        // mTitle (ordinal 19) comes from cursor column 22. Nullable columns check isNull first so
        // that SQL NULL becomes Java null.
        ChatTarget entity = new ChatTarget(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // mId
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // mUserId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // mNickname
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // mHeadImageUrl
            cursor.getInt(offset + 5), // mUnreadNum
            cursor.getInt(offset + 6), // mDistance
            cursor.getInt(offset + 7), // mIsGetReply
            cursor.getInt(offset + 8), // mTotalStep
            cursor.getInt(offset + 9), // mSpeakerId
            cursor.getInt(offset + 10), // mIsVip
            cursor.getInt(offset + 11), // mKeepLevel
            cursor.getInt(offset + 12), // mUserType
            cursor.getInt(offset + 13), // mIsFiltered
            cursor.getInt(offset + 14), // mEnable
            cursor.getInt(offset + 15), // mVideoPrice
            cursor.getInt(offset + 16), // mAudioPrice
            cursor.getInt(offset + 17), // mHaveRedEnvelope
            cursor.getInt(offset + 18), // mIsOpenRedEnvelope
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // mTitle
            cursor.getInt(offset + 20), // mLevel
            cursor.getInt(offset + 21) // noble
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, ChatTarget entity, int offset) {
        // Refills an existing entity in place using the same offset rules as the constructor path,
        // overwriting every field including the key.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMId(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setMUserId(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setMNickname(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMHeadImageUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMUnreadNum(cursor.getInt(offset + 5));
        entity.setMDistance(cursor.getInt(offset + 6));
        entity.setMIsGetReply(cursor.getInt(offset + 7));
        entity.setMTotalStep(cursor.getInt(offset + 8));
        entity.setMSpeakerId(cursor.getInt(offset + 9));
        entity.setMIsVip(cursor.getInt(offset + 10));
        entity.setMKeepLevel(cursor.getInt(offset + 11));
        entity.setMUserType(cursor.getInt(offset + 12));
        entity.setMIsFiltered(cursor.getInt(offset + 13));
        entity.setMEnable(cursor.getInt(offset + 14));
        entity.setMVideoPrice(cursor.getInt(offset + 15));
        entity.setMAudioPrice(cursor.getInt(offset + 16));
        entity.setMHaveRedEnvelope(cursor.getInt(offset + 17));
        entity.setMIsOpenRedEnvelope(cursor.getInt(offset + 18));
        entity.setMTitle(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setMLevel(cursor.getInt(offset + 20));
        entity.setNoble(cursor.getInt(offset + 21));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(ChatTarget entity, long rowId) {
        // rowId is the id SQLite returned for the insert. Writing it back means an entity inserted
        // with a null _id that was assigned, say, 42 afterwards reports get_id() of 42 and hasKey
        // true.
        entity.set_id(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(ChatTarget entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.get_id();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(ChatTarget entity) {
        // An entity whose _id is null counts as not yet stored, which AbstractDao's save uses to
        // choose between insert and update.
        return entity.get_id() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets update calls write changed fields back to existing rows.
        return true;
    }
    
}
