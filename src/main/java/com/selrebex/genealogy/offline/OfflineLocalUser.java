/*
 * Supplies the id of the single local user for the offline build. At startup run looks the user up
 * by the fixed account, creates it on first launch and caches the id. userId returns the cached
 * id, or queries by account when nothing is cached yet, and fails if no such user exists.
 */
package com.selrebex.genealogy.offline;

import com.selrebex.genealogy.entity.IamUser;
import com.selrebex.genealogy.repository.IamUserRepository;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 本机用户的解析者——给整个单机版提供"当前是谁"。
 *
 * <p>第一次启动建一条，之后每次启动都认领<b>同一条</b>。
 *
 * <p>order 150：迁移（50）建表、字典播种（100）写码值之后。
 */
@Component
@Profile("offline")
@Order(150)
public class OfflineLocalUser implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(OfflineLocalUser.class);

    /** 按此 account 查找本机用户。 */
    public static final String ACCOUNT = "local";

    private final IamUserRepository userRepository;

    /**
     * volatile so an id written by the startup runner is visible to other threads that call
     * userId.
     */
    private volatile Long cachedId;

    @Transactional
    @Override
    public void run(ApplicationArguments args) {
        // findFirst tolerates more than one row with this account and takes the first.
        cachedId = userRepository.findFirstByAccount(ACCOUNT)
                .map(IamUser::getId)
                .orElseGet(this::create);
    }

    /** 本机用户 id。 */
    public Long userId() {
        Long id = cachedId;
        if (id == null) {
            // run() 还没跑过时，直接从库里查。
            id = userRepository.findFirstByAccount(ACCOUNT)
                    .map(IamUser::getId)
                    .orElseThrow(() -> new IllegalStateException("本机用户还没建好"));
            // Cached after the first successful lookup, so later calls skip the query.
            cachedId = id;
        }
        return id;
    }

    private Long create() {
        LocalDateTime now = LocalDateTime.now();
        IamUser user = new IamUser();
        user.setAccount(ACCOUNT);
        user.setNickname("本机用户");
        user.setStatus("active");
        user.setCreatedAt(now);
        user.setUpdatedAt(now);
        Long id = userRepository.save(user).getId();
        log.info("已创建本机用户，id={}", id);
        return id;
    }

    public OfflineLocalUser(final IamUserRepository userRepository) {
        this.userRepository = userRepository;
    }
}
