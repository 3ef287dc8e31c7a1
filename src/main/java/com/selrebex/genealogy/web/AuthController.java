/*
 * Handles account authentication under /api/auth: login, registration, account-name availability,
 * password change, current-user lookup and logout. Login and registration pass the credentials to
 * AuthService together with the client IP and User-Agent, which the two static helpers read from
 * the request. Password change and the current-user lookup identify the caller through
 * RequestUserResolver. Logout instead hands the raw bearer token from the request to the service.
 */
package com.selrebex.genealogy.web;

import com.selrebex.genealogy.common.ApiResponse;
import com.selrebex.genealogy.dto.AccountCheckResultDto;
import com.selrebex.genealogy.dto.AccountLoginRequest;
import com.selrebex.genealogy.dto.AccountRegisterRequest;
import com.selrebex.genealogy.dto.ChangePasswordRequest;
import com.selrebex.genealogy.dto.LoginResultDto;
import com.selrebex.genealogy.dto.UserMeDto;
import com.selrebex.genealogy.service.AuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/auth")
@RequiredArgsConstructor
public class AuthController {

    private final AuthService authService;
    private final RequestUserResolver requestUserResolver;

    @PostMapping("/login")
    public ApiResponse<LoginResultDto> login(
            HttpServletRequest httpRequest,
            @Valid @RequestBody AccountLoginRequest request) {
        // A missing rememberMe counts as true, so only an explicit false turns it off.
        boolean rememberMe = request.getRememberMe() == null || Boolean.TRUE.equals(request.getRememberMe());
        return ApiResponse.ok(authService.loginByAccountPassword(
                request.getAccount(), 
                request.getPassword(),
                rememberMe,
                clientIp(httpRequest),
                userAgent(httpRequest)
        ));
    }

    @PostMapping("/register")
    public ApiResponse<LoginResultDto> register(
            HttpServletRequest httpRequest,
            @Valid @RequestBody AccountRegisterRequest request) {
        // Registration passes a constant true as the fifth argument, along with the confirmation
        // password, nickname, client IP and User-Agent; any comparison of the two passwords is
        // left to the service.
        return ApiResponse.ok(authService.registerByAccountPassword(
                request.getAccount(),
                request.getPassword(),
                request.getConfirmPassword(),
                request.getNickname(),
                true,
                clientIp(httpRequest),
                userAgent(httpRequest)
        ));
    }

    @GetMapping("/check-account")
    public ApiResponse<AccountCheckResultDto> checkAccount(@RequestParam("account") String account) {
        // The account name comes from the query string and goes to the service as sent, without
        // trimming.
        return ApiResponse.ok(authService.checkAccountAvailable(account));
    }

    @PostMapping("/change-password")
    public ApiResponse<Void> changePassword(
            HttpServletRequest httpRequest,
            @Valid @RequestBody ChangePasswordRequest request) {
        // The caller is resolved before the service call; the old password, new password and
        // confirmation are all forwarded unchanged.
        Long userId = requestUserResolver.resolveUserId(httpRequest);
        authService.changePassword(userId, request.getOldPassword(), 
                request.getNewPassword(), request.getConfirmPassword());
        return ApiResponse.ok();
    }

    @GetMapping("/me")
    public ApiResponse<UserMeDto> me(HttpServletRequest httpRequest) {
        return ApiResponse.ok(authService.currentUser(requestUserResolver.resolveUserId(httpRequest)));
    }

    @PostMapping("/logout")
    public ApiResponse<Void> logout(HttpServletRequest httpRequest) {
        // Logout works from the bearer token itself rather than a resolved user id, so the service
        // acts on the token presented with this request.
        authService.logout(RequestUserResolver.extractBearerToken(httpRequest));
        return ApiResponse.ok();
    }

    /**
     * Prefers the first entry of X-Forwarded-For, trimmed; for a header "A, B" the result is "A".
     * A missing or blank header, or a blank first entry, falls back to the socket's remote
     * address. A null request gives null.
     */
    static String clientIp(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        String xff = request.getHeader("X-Forwarded-For");
        if (StringUtils.hasText(xff)) {
            String first = xff.split(",")[0].trim();
            if (StringUtils.hasText(first)) {
                return first;
            }
        }
        return request.getRemoteAddr();
    }

    static String userAgent(HttpServletRequest request) {
        // A null request or a missing header both give null.
        return request == null ? null : request.getHeader("User-Agent");
    }
}
