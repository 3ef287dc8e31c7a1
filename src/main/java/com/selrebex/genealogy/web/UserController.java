/*
 * Exposes GET /api/users/lookup, which passes the required account query parameter unchanged to
 * UserService.lookupByAccount and wraps the result in ApiResponse.ok.
 */
package com.selrebex.genealogy.web;

import com.selrebex.genealogy.common.ApiResponse;
import com.selrebex.genealogy.dto.UserLookupDto;
import com.selrebex.genealogy.service.UserService;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/users")
public class UserController {

    private final UserService userService;

    public UserController(UserService userService) {
        this.userService = userService;
    }

    @GetMapping("/lookup")
    public ApiResponse<UserLookupDto> lookup(@RequestParam("account") String account) {
        // The account string is not trimmed or otherwise checked here.
        return ApiResponse.ok(userService.lookupByAccount(account));
    }
}
