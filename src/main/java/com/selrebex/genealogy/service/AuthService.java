/*
 * Handles sign-in, sign-up and password changes for users. Each login path checks its input, finds
 * or creates an IamUser, stamps its times in the Asia/Shanghai zone and saves it. It then asks
 * AuthSessionService to issue a session token, and the expiry is returned as text without an
 * offset. Password paths store and check BCrypt hashes, while the two openid paths create accounts
 * with no password the first time an openid is seen. Only users with status "active" may log in or
 * change a password; changing it revokes every session of the user, and logout revokes the one
 * session named by the raw token.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.dto.AccountCheckResultDto;
import com.selrebex.genealogy.dto.LoginResultDto;
import com.selrebex.genealogy.dto.UserMeDto;
import com.selrebex.genealogy.dto.WechatLoginResultDto;
import com.selrebex.genealogy.entity.IamUser;
import com.selrebex.genealogy.repository.IamUserRepository;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
@RequiredArgsConstructor
public class AuthService {

    /**
     * Accepts 4 to 32 characters in all: one leading letter followed by 3 to 31 letters, digits or
     * underscores, so "ab_1" passes while "1abc" and "abc" fail.
     */
    private static final Pattern REGISTER_ACCOUNT_PATTERN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]{3,31}$");
    /**
     * Eleven digits starting with 1. It is used only to choose the rejection message, since such
     * input already fails the account pattern by starting with a digit.
     */
    private static final Pattern MOBILE_PATTERN = Pattern.compile("^1\\d{10}$");
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private static final DateTimeFormatter ISO_LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final IamUserRepository userRepository;
    private final AuthSessionService authSessionService;

    /**
     * Created here rather than injected; matches only succeeds against hashes that this encoder's
     * encode produced.
     */
    private final PasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

    /**
     * Called only after the account format check has failed. Input that looks like a mobile number
     * gets the hint that phone registration is unavailable, and anything else gets the format
     * rules.
     */
    private static String rejectRegisterAccountMessage(String account) {
        if (MOBILE_PATTERN.matcher(account).matches()) {
            return "暂不支持手机号注册（短信服务未开通），请使用字母开头的账号";
        }
        return "账号须以字母开头，长度4-32位，仅含字母/数字/下划线";
    }

    private boolean isValidRegisterAccount(String account) {
        return REGISTER_ACCOUNT_PATTERN.matcher(account).matches();
    }

    @Transactional
    public LoginResultDto loginByAccountPassword(String account, String password, boolean rememberMe,
            String clientIp, String userAgent) {
        // The account is trimmed but the password never is, so spaces around a password count as
        // part of it.
        String normalizedAccount = account == null ? "" : account.trim();
        if (!StringUtils.hasText(normalizedAccount)) throw new IllegalArgumentException("账号不能为空");
        if (!StringUtils.hasText(password)) throw new IllegalArgumentException("密码不能为空");

        // Only active accounts are found, so a missing, inactive or unknown account fails with the
        // same message as a wrong password.
        IamUser user = userRepository.findFirstByAccountAndStatus(normalizedAccount, "active")
                .orElseThrow(() -> new IllegalArgumentException("账号或密码错误"));

        String hash = user.getPasswordHash();
        // Accounts created by the openid paths have a null hash and cannot sign in here.
        if (!StringUtils.hasText(hash)) {
            throw new IllegalArgumentException("该账号尚未设置密码，请联系管理员");
        }
        if (!passwordEncoder.matches(password, hash)) {
            throw new IllegalArgumentException("账号或密码错误");
        }

        // Login time is saved before the session is issued. Both run in this transaction, so an
        // exception thrown while issuing also rolls back the timestamp.
        LocalDateTime now = LocalDateTime.now(ZONE);
        user.setLastLoginAt(now);
        user.setUpdatedAt(now);
        userRepository.save(user);

        return toLoginResult(user, rememberMe, clientIp, userAgent);
    }

    @Transactional
    public LoginResultDto registerByAccountPassword(String account, String password, String confirmPassword,
            String nickname, boolean rememberMe, String clientIp, String userAgent) {
        String normalizedAccount = account == null ? "" : account.trim();
        if (!StringUtils.hasText(normalizedAccount)) throw new IllegalArgumentException("账号不能为空");
        if (!isValidRegisterAccount(normalizedAccount)) {
            throw new IllegalArgumentException(rejectRegisterAccountMessage(normalizedAccount));
        }
        if (!StringUtils.hasText(password)) throw new IllegalArgumentException("密码不能为空");
        // Reached only after hasText, so an all-space password is already rejected. The 6 to 32
        // bounds count the untrimmed string.
        if (password.length() < 6 || password.length() > 32) {
            throw new IllegalArgumentException("密码长度为6-32位");
        }
        if (!password.equals(confirmPassword)) {
            throw new IllegalArgumentException("两次输入的密码不一致");
        }
        // The derived exists query has no status filter, so the name of an inactive account cannot
        // be registered again either.
        if (userRepository.existsByAccount(normalizedAccount)) {
            throw new IllegalArgumentException("该账号已被注册");
        }
        // The default nickname is a two-character prefix plus the account, at most 2 + 32 = 34
        // characters, so the 64 limit only rejects nicknames the caller supplies.
        String nick = StringUtils.hasText(nickname) ? nickname.trim() : "用户" + normalizedAccount;
        if (nick.length() > 64) throw new IllegalArgumentException("昵称最多64个字符");

        LocalDateTime now = LocalDateTime.now(ZONE);
        IamUser user = new IamUser();
        user.setAccount(normalizedAccount);
        user.setNickname(nick);
        user.setPasswordHash(passwordEncoder.encode(password));
        user.setStatus("active");
        user.setWatermarkPagesRemaining(0);
        user.setCreatedAt(now);
        user.setUpdatedAt(now);
        user.setLastLoginAt(now);
        // Saved before toLoginResult, because issue rejects a user with a null id.
        userRepository.save(user);

        return toLoginResult(user, rememberMe, clientIp, userAgent);
    }

    /** 注册时实时校验账号是否可用 */
    public AccountCheckResultDto checkAccountAvailable(String account) {
        // Applies the same rules and messages as registration but reports them as flags instead of
        // throwing. valid=false means the format is wrong; valid=true with available=false means
        // the name is taken.
        String normalizedAccount = account == null ? "" : account.trim();
        if (!StringUtils.hasText(normalizedAccount)) {
            return AccountCheckResultDto.builder()
                    .valid(false).available(false)
                    .message("请输入账号").build();
        }
        if (!isValidRegisterAccount(normalizedAccount)) {
            return AccountCheckResultDto.builder()
                    .valid(false).available(false)
                    .message(rejectRegisterAccountMessage(normalizedAccount)).build();
        }
        if (userRepository.existsByAccount(normalizedAccount)) {
            return AccountCheckResultDto.builder()
                    .valid(true).available(false)
                    .message("该账号已被注册").build();
        }
        return AccountCheckResultDto.builder()
                .valid(true).available(true)
                .message("账号可用").build();
    }

    /**
     * 微信 openid 登录：按 openid 查找账号，不存在则自动注册 wx_ 前缀账号。
     */
    @Transactional
    public WechatLoginResultDto loginOrRegisterByWechat(String openid, String unionid, String nickname, String avatarUrl,
            boolean rememberMe, String clientIp, String userAgent) {
        // Only the openid is required. A blank unionid or avatar becomes null, which leaves the
        // stored value untouched below.
        if (!StringUtils.hasText(openid)) throw new IllegalArgumentException("微信 openid 为空");
        String oid = openid.trim();
        String uid = StringUtils.hasText(unionid) ? unionid.trim() : null;
        // The nickname is recomputed on every login, so logging in without one replaces any stored
        // nickname with the generated default.
        String nick = normalizeWechatNickname(nickname, oid);
        String avatar = StringUtils.hasText(avatarUrl) ? avatarUrl.trim() : null;
        // Avatar URLs longer than 512 characters are cut, not rejected.
        if (avatar != null && avatar.length() > 512) {
            avatar = avatar.substring(0, 512);
        }

        LocalDateTime now = LocalDateTime.now(ZONE);
        // A user created here has status active, so the check that follows can only reject
        // accounts that already exist.
        IamUser user = userRepository.findFirstByWechatOpenid(oid).orElseGet(() -> {
            IamUser u = new IamUser();
            u.setAccount(buildWechatAccount(oid));
            u.setWechatOpenid(oid);
            u.setPasswordHash(null);
            u.setStatus("active");
            u.setWatermarkPagesRemaining(0);
            u.setCreatedAt(now);
            return u;
        });

        if (!"active".equals(user.getStatus())) {
            throw new IllegalArgumentException("账号状态异常，无法登录");
        }
        user.setNickname(nick);
        if (uid != null) {
            user.setWechatUnionid(uid);
        }
        if (avatar != null) {
            user.setAvatarUrl(avatar);
        }
        user.setLastLoginAt(now);
        user.setUpdatedAt(now);
        userRepository.save(user);

        AuthSessionService.IssuedSession issued = authSessionService.issue(user.getId(), rememberMe, clientIp, userAgent);

        // Unlike toLoginResult, this result also carries the openid, unionid and avatar.
        return WechatLoginResultDto.builder()
                .userId(user.getId())
                .account(user.getAccount())
                .openid(oid)
                .unionid(user.getWechatUnionid())
                .nickname(user.getNickname())
                .avatarUrl(user.getAvatarUrl())
                .token(issued.token())
                .expiresAt(issued.expiresAt().format(ISO_LOCAL))
                .build();
    }

    /**
     * 微信小程序登录：优先用 UnionID 查找已有账号，否则按小程序 openid 查找，仍无则新建 wxmp_ 前缀账号。
     */
    @Transactional
    public WechatLoginResultDto loginOrRegisterByMiniprogram(String mpOpenid, String unionid, String nickname,
            String avatarUrl, boolean rememberMe, String clientIp, String userAgent) {
        if (!StringUtils.hasText(mpOpenid)) {
            throw new IllegalArgumentException("微信小程序 openid 为空");
        }
        String oid = mpOpenid.trim();
        String uid = StringUtils.hasText(unionid) ? unionid.trim() : null;
        LocalDateTime now = LocalDateTime.now(ZONE);

        // Lookup order is unionid, then mini-program openid, then a new wxmp_ account. Only a
        // newly created account gets the membership tier "free".
        IamUser user = null;
        if (uid != null) {
            user = userRepository.findFirstByWechatUnionid(uid).orElse(null);
        }
        if (user == null) {
            user = userRepository.findFirstByWechatMpOpenid(oid).orElse(null);
        }
        if (user == null) {
            user = new IamUser();
            user.setAccount(buildWechatMpAccount(oid));
            user.setPasswordHash(null);
            user.setStatus("active");
            user.setWatermarkPagesRemaining(0);
            user.setMembershipTier("free");
            user.setCreatedAt(now);
        }

        if (!"active".equals(user.getStatus())) {
            throw new IllegalArgumentException("账号状态异常，无法登录");
        }

        // Must run before the openid is set on this user. If the first account found with it is a
        // different one, that account is unbound. A new user has a null id, so whoever holds the
        // openid is unbound.
        detachMpOpenidFromOthers(user.getId(), oid, now);

        user.setWechatMpOpenid(oid);
        // An existing unionid is never overwritten; the incoming one is stored only when none is
        // set.
        if (uid != null && !StringUtils.hasText(user.getWechatUnionid())) {
            user.setWechatUnionid(uid);
        }
        // Unlike the plain openid path, a blank nickname keeps the stored one. It falls back to
        // the generated default only when none is stored.
        if (StringUtils.hasText(nickname)) {
            user.setNickname(normalizeWechatNickname(nickname, oid));
        } else if (!StringUtils.hasText(user.getNickname())) {
            user.setNickname(normalizeWechatNickname(null, oid));
        }
        if (StringUtils.hasText(avatarUrl)) {
            String avatar = avatarUrl.trim();
            if (avatar.length() > 512) {
                avatar = avatar.substring(0, 512);
            }
            user.setAvatarUrl(avatar);
        }
        user.setLastLoginAt(now);
        user.setUpdatedAt(now);
        userRepository.save(user);

        AuthSessionService.IssuedSession issued = authSessionService.issue(user.getId(), rememberMe, clientIp, userAgent);

        return WechatLoginResultDto.builder()
                .userId(user.getId())
                .account(user.getAccount())
                .openid(oid)
                .unionid(user.getWechatUnionid())
                .nickname(user.getNickname())
                .avatarUrl(user.getAvatarUrl())
                .token(issued.token())
                .expiresAt(issued.expiresAt().format(ISO_LOCAL))
                .build();
    }

    /**
     * A null or non-positive id fails with UnauthorizedException before any lookup; a valid id
     * with no row gives IllegalArgumentException.
     */
    public UserMeDto currentUser(Long userId) {
        AuthSessionService.requireLogin(userId);
        IamUser user = userRepository.findById(userId)
                .orElseThrow(() -> new IllegalArgumentException("用户不存在"));
        return UserMeDto.builder()
                .userId(user.getId())
                .account(user.getAccount())
                .nickname(user.getNickname())
                .avatarUrl(user.getAvatarUrl())
                .build();
    }

    /** 同一 openid 只能属于一个账号：若其他账号占用则解绑 */
    private void detachMpOpenidFromOthers(Long keepUserId, String mpOpenid, LocalDateTime now) {
        // Only the first holder returned by findFirstByWechatMpOpenid is cleared, and nothing
        // changes when that holder is the kept user.
        userRepository.findFirstByWechatMpOpenid(mpOpenid).ifPresent(other -> {
            if (keepUserId != null && keepUserId.equals(other.getId())) {
                return;
            }
            other.setWechatMpOpenid(null);
            other.setUpdatedAt(now);
            userRepository.save(other);
        });
    }

    /**
     * The 5-character prefix leaves 59 characters for the openid. A 28-character openid gives a
     * 33-character account, and longer results are cut at 64.
     */
    private static String buildWechatMpAccount(String mpOpenid) {
        String account = "wxmp_" + mpOpenid;
        if (account.length() > 64) {
            account = account.substring(0, 64);
        }
        return account;
    }

    /**
     * Same as the mini-program variant but with a 3-character prefix, which leaves 61 characters
     * for the openid before the cut at 64.
     */
    private static String buildWechatAccount(String openid) {
        String account = "wx_" + openid;
        if (account.length() > 64) {
            account = account.substring(0, 64);
        }
        return account;
    }

    /**
     * A blank nickname becomes a fixed prefix plus the openid's last six characters. Math.max
     * keeps the whole openid when it is shorter, so "abc" yields the prefix plus "abc". Either way
     * the result is cut to 64 characters.
     */
    private static String normalizeWechatNickname(String nickname, String openid) {
        String nick = StringUtils.hasText(nickname)
                ? nickname.trim()
                : "微信用户" + openid.substring(Math.max(0, openid.length() - 6));
        if (nick.length() > 64) {
            nick = nick.substring(0, 64);
        }
        return nick;
    }

    @Transactional
    public void changePassword(Long userId, String oldPassword, String newPassword, String confirmPassword) {
        // Input checks run before the database read. Comparing old and new as plain text rejects
        // reuse without any hashing.
        AuthSessionService.requireLogin(userId);
        if (!StringUtils.hasText(oldPassword)) throw new IllegalArgumentException("请输入当前密码");
        if (!StringUtils.hasText(newPassword)) throw new IllegalArgumentException("请输入新密码");
        if (newPassword.length() < 6 || newPassword.length() > 32) {
            throw new IllegalArgumentException("新密码长度为6-32位");
        }
        if (!newPassword.equals(confirmPassword)) {
            throw new IllegalArgumentException("两次输入的新密码不一致");
        }
        if (oldPassword.equals(newPassword)) {
            throw new IllegalArgumentException("新密码不能与当前密码相同");
        }

        IamUser user = userRepository.findById(userId)
                .orElseThrow(() -> new IllegalArgumentException("用户不存在"));
        // The user is fetched by id whatever its status, so status has to be checked here
        // explicitly.
        if (!"active".equals(user.getStatus())) {
            throw new IllegalArgumentException("账号状态异常，无法修改密码");
        }
        String hash = user.getPasswordHash();
        if (!StringUtils.hasText(hash)) {
            throw new IllegalArgumentException("该账号尚未设置密码");
        }
        if (!passwordEncoder.matches(oldPassword, hash)) {
            throw new IllegalArgumentException("当前密码不正确");
        }

        user.setPasswordHash(passwordEncoder.encode(newPassword));
        user.setUpdatedAt(LocalDateTime.now(ZONE));
        userRepository.save(user);
        // Runs after the new hash is saved and revokes every session, including the caller's, so
        // the user must log in again.
        authSessionService.revokeAllForUser(userId);
    }

    @Transactional
    public void logout(String rawToken) {
        // Blank or unknown tokens are ignored downstream, so logout does not fail on them.
        authSessionService.revokeByRawToken(rawToken);
    }

    private LoginResultDto toLoginResult(IamUser user, boolean rememberMe, String clientIp, String userAgent) {
        // Shared by password login and registration. The user must already be saved, since issue
        // rejects a null id.
        AuthSessionService.IssuedSession issued = authSessionService.issue(user.getId(), rememberMe, clientIp, userAgent);
        return LoginResultDto.builder()
                .userId(user.getId())
                .account(user.getAccount())
                .nickname(user.getNickname())
                .token(issued.token())
                .expiresAt(issued.expiresAt().format(ISO_LOCAL))
                .build();
    }
}
