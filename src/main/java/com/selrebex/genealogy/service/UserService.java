/*
 * Looks up an active user by exact account after trimming and returns only id, account and
 * nickname.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.dto.UserLookupDto;
import com.selrebex.genealogy.repository.IamUserRepository;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
@RequiredArgsConstructor
public class UserService {

    private final IamUserRepository userRepository;

    public UserLookupDto lookupByAccount(String account) {
        // Null, empty and whitespace-only input are all rejected with the same message before any
        // query.
        String normalized = account == null ? "" : account.trim();
        if (!StringUtils.hasText(normalized)) {
            throw new IllegalArgumentException("请输入手机号或登录账号");
        }
        // Only accounts with status "active" match, so an inactive account gets the same
        // not-registered error as an unknown one.
        return userRepository.findFirstByAccountAndStatus(normalized, "active")
                .map(user -> UserLookupDto.builder()
                        .userId(user.getId())
                        .account(user.getAccount())
                        .nickname(user.getNickname())
                        .build())
                .orElseThrow(() -> new IllegalArgumentException("该手机号或账号尚未在系统中注册"));
    }
}
