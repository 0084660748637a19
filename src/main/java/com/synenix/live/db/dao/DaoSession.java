/*
 * Builds one ChatMessageDao and one ChatTargetDao over a shared database and registers each under
 * its entity class, so session-level calls route ChatMessage and ChatTarget objects to the right
 * DAO. Each DAO config is cloned from the supplied map and given its own identity scope of the
 * requested type, which clear empties.
 */
package com.synenix.live.db.dao;

import com.synenix.live.bean.ChatMessage;
import com.synenix.live.db.entity.ChatTarget;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig chatMessageDaoConfig;
    private final DaoConfig chatTargetDaoConfig;

    private final ChatMessageDao chatMessageDao;
    private final ChatTargetDao chatTargetDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold a config for each DAO class. Cloning keeps the identity scope created
        // next private to this session instead of shared with other sessions built from the same
        // map.
        chatMessageDaoConfig = daoConfigMap.get(ChatMessageDao.class).clone();
        chatMessageDaoConfig.initIdentityScope(type);

        chatTargetDaoConfig = daoConfigMap.get(ChatTargetDao.class).clone();
        chatTargetDaoConfig.initIdentityScope(type);

        chatMessageDao = new ChatMessageDao(chatMessageDaoConfig, this);
        chatTargetDao = new ChatTargetDao(chatTargetDaoConfig, this);

        registerDao(ChatMessage.class, chatMessageDao);
        registerDao(ChatTarget.class, chatTargetDao);
    }
    
    public void clear() {
        chatMessageDaoConfig.clearIdentityScope();
        chatTargetDaoConfig.clearIdentityScope();
    }

    public ChatMessageDao getChatMessageDao() {
        return chatMessageDao;
    }

    public ChatTargetDao getChatTargetDao() {
        return chatTargetDao;
    }

}
