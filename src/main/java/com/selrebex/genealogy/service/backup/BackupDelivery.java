package com.selrebex.genealogy.service.backup;

import java.nio.file.Path;

/**
 * 把生成好的 .zyfam 备份文件上传到 CDN 并签发下载链接。
 * offline 实现抛"未启用"。
 */
public interface BackupDelivery {

    /** 本环境是否具备云上传能力。 */
    boolean enabled();

    /**
     * 上传 .zyfam 到 CDN 并返回下载链接签名。
     *
     * @param familyId 宗族 id
     * @param file     本地 .zyfam 文件
     * @param originalFilename 原始文件名
     * @return 下载链接签名
     */
    String uploadAndSign(Long familyId, Path file, String originalFilename);
}
