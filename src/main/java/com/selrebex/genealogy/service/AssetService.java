/*
 * Stores, serves and deletes asset files under the configured data directory, keeping each
 * DocAsset row's url pointing at its file. Uploads, classpath imports and backup imports all go
 * through store, which names the file by month and random UUID, copies the bytes, fills url, size
 * and creation time, and saves the row. Every url is turned into a path only by
 * resolvePhysicalPath, which refuses anything outside the asset root. Thumbnails are derived files
 * cached per asset id and are removed along with the asset file when the asset is deleted.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.audit.AuditRequestContext;
import com.selrebex.genealogy.dto.AssetUploadResultDto;
import com.selrebex.genealogy.entity.DocAsset;
import com.selrebex.genealogy.repository.DocAssetRepository;
import com.selrebex.genealogy.repository.DocPageElementRepository;
import com.selrebex.genealogy.repository.DocPageRepository;
import com.selrebex.genealogy.repository.LineMemberRepository;
import com.selrebex.genealogy.repository.LineProfileFemaleBioDaughterRepository;
import com.selrebex.genealogy.repository.LineProfileFemaleSpouseOfMaleRepository;
import com.selrebex.genealogy.repository.LineProfileMaleDingRepository;
import com.selrebex.genealogy.repository.LineProfileSonInLawRepository;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import javax.imageio.ImageIO;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 资源文件存储：文件放在数据目录下的 assets/files/{yyyyMM}/{uuid}{ext}，DocAsset.url 保存
 * "/files/{yyyyMM}/{uuid}{ext}"；缩略图缓存在 assets/thumbs/{assetId}/{max}.png|jpg。
 */
@Service
@RequiredArgsConstructor
public class AssetService {

    private static final Logger log = LoggerFactory.getLogger(AssetService.class);
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("yyyyMM");

    private final DocAssetRepository assetRepository;
    private final DocPageElementRepository elementRepository;
    private final DocPageRepository pageRepository;
    private final LineMemberRepository memberRepository;
    private final LineProfileMaleDingRepository maleDingRepository;
    private final LineProfileFemaleSpouseOfMaleRepository spouseRepository;
    private final LineProfileFemaleBioDaughterRepository daughterRepository;
    private final LineProfileSonInLawRepository sonInLawRepository;

    /**
     * Read from configuration at startup; every asset path is resolved under {dataDir}/assets, so
     * changing it moves all stored files out of reach.
     */
    @Value("${app.offline.data-dir}")
    private String dataDir;

    /** 缩略图（或原图）及其内容类型。 */
    public record ThumbResource(Resource resource, MediaType mediaType) {
    }

    /**
     * Builds the served URL from the id alone, not from the stored file path, so clients never see
     * the storage layout.
     */
    public String publicFileUrl(Long assetId) {
        return "/api/assets/" + assetId + "/file";
    }

    /** assetId 为 null 时返回 null。 */
    public String resolveUrl(Long assetId) {
        return assetId == null ? null : publicFileUrl(assetId);
    }

    /** 上传家族资源（如头像），不归入图库分组。 */
    public AssetUploadResultDto uploadFamilyAsset(Long familyId, MultipartFile file, String category) throws IOException {
        // Family uploads always use the family scope and a null group, which keeps them eligible
        // for deleteAssetIfUnreferenced; the category argument is not used.
        DocAsset asset = storeUpload(ImageLibraryService.SCOPE_FAMILY, familyId, null, AuditRequestContext.getUserId(), file);
        return AssetUploadResultDto.builder()
                .assetId(asset.getId())
                .url(publicFileUrl(asset.getId()))
                .mimeType(asset.getMimeType())
                .sizeBytes(asset.getSizeBytes())
                .assetName(asset.getAssetName())
                .build();
    }

    public DocAsset uploadLibraryImage(String scope, Long familyId, Long ownerUserId, Long groupId,
                                       MultipartFile file, String category) throws IOException {
        return storeUpload(scope, familyId, groupId, ownerUserId, file);
    }

    /**
     * Both lookup failure and a missing file surface as IllegalArgumentException.
     */
    public DocAsset requireAsset(Long assetId) {
        return assetRepository.findById(assetId).orElseThrow(() -> new IllegalArgumentException("资源不存在"));
    }

    public Resource loadAssetResource(Long assetId) {
        // Fails before building the resource if the row or its file is missing, so the returned
        // resource always points at an existing regular file at call time.
        return new FileSystemResource(requireFile(requireAsset(assetId)));
    }

    /**
     * 缩小到最长边不超过 max 的 PNG（原图为 JPEG 时出 JPEG），首次生成后复用。
     * ImageIO 读不了的文件（如 SVG、WebP）或本来就不大于 max 的图片原样返回。
     */
    public ThumbResource loadOrCreateThumbResource(Long assetId, int max) throws IOException {
        DocAsset asset = requireAsset(assetId);
        Path source = requireFile(asset);
        // The content type comes from safeMimeType, so a row with an unknown stored type is
        // treated as octet-stream and gets a PNG thumbnail name.
        MediaType original = MediaType.parseMediaType(AssetMediaTypes.safeMimeType(asset.getMimeType(), asset.getUrl()));
        boolean jpeg = MediaType.IMAGE_JPEG.equalsTypeAndSubtype(original);
        // A max of zero or below is raised to 1; the cached file is named by the limit, e.g.
        // thumbs/{assetId}/200.png, so each size is cached separately.
        int limit = Math.max(1, max);
        Path thumb = thumbDir(assetId).resolve(limit + (jpeg ? ".jpg" : ".png"));
        // Once the cache file exists it is served without checking the source again; small or
        // unreadable sources are never cached and are read again on every call.
        if (!Files.isRegularFile(thumb)) {
            BufferedImage src;
            try {
                src = ImageIO.read(source.toFile());
            } catch (IOException ex) {
                src = null;
            }
            // For a 150x100 source with limit 200 the original file is returned with its own type;
            // ImageIO.read returns null for formats it cannot decode, which takes the same path.
            if (src == null || Math.max(src.getWidth(), src.getHeight()) <= limit) {
                return new ThumbResource(new FileSystemResource(source), original);
            }
            // Scales by the longest side: 800x600 with limit 200 gives scale 0.25 and a 200x150
            // result; the minimum of 1 keeps very thin images from reaching zero width or height.
            double scale = (double) limit / Math.max(src.getWidth(), src.getHeight());
            int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(src.getHeight() * scale));
            // JPEG output has no alpha channel, so JPEG thumbnails use an RGB buffer while PNG
            // thumbnails keep transparency with ARGB.
            BufferedImage out = new BufferedImage(w, h, jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            Files.createDirectories(thumb.getParent());
            // 先写临时文件再替换，并发请求不会读到写了一半的缩略图
            Path tmp = Files.createTempFile(thumb.getParent(), "thumb", ".tmp");
            ImageIO.write(out, jpeg ? "jpg" : "png", tmp.toFile());
            // Replacing the existing file lets two requests that both generated the same size
            // finish without error; the last move wins.
            Files.move(tmp, thumb, StandardCopyOption.REPLACE_EXISTING);
        }
        return new ThumbResource(new FileSystemResource(thumb), jpeg ? MediaType.IMAGE_JPEG : MediaType.IMAGE_PNG);
    }

    /** 把 DocAsset.url 映射到存储目录下的文件；越出存储目录的路径拒绝。 */
    public Path resolvePhysicalPath(String url) {
        // Leading slashes are stripped so the url resolves under the root:
        // "/files/{yyyyMM}/{uuid}.png" maps to {root}/files/{yyyyMM}/{uuid}.png.
        Path root = storageRoot();
        Path path = root.resolve(url == null ? "" : url.replaceFirst("^/+", "")).normalize();
        // Normalizing first means "../" segments that climb out of the root fail the startsWith
        // check; a null or empty url resolves to the root itself and is refused too.
        if (!path.startsWith(root) || path.equals(root)) {
            throw new IllegalArgumentException("非法资源路径");
        }
        return path;
    }

    /**
     * A rejected path counts as a missing file here instead of throwing.
     */
    public boolean assetPhysicalFileExists(DocAsset asset) {
        try {
            return Files.isRegularFile(resolvePhysicalPath(asset.getUrl()));
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /** 文件缺失时从 classpath 重新复制；名称非空时同步改名。 */
    public DocAsset rehydrateSystemAssetFromClasspath(DocAsset asset, String name, String classpathPath) throws IOException {
        if (name != null && !name.isBlank()) {
            asset.setAssetName(name);
        }
        // When the file is still present only the row is saved, keeping any rename; otherwise
        // store writes a fresh file under a new url.
        if (assetPhysicalFileExists(asset)) {
            return assetRepository.save(asset);
        }
        return store(asset, staticResource(classpathPath));
    }

    /** 把 static 下的图片导入为系统素材（scope=system），由调用方补 catalogKey。 */
    public DocAsset importStaticSystemAsset(Long groupId, String name, String classpathPath,
                                            String mimeType, Long ownerUserId) throws IOException {
        // The group is set but no family id, and the stored file extension comes from the given
        // mimeType.
        DocAsset asset = new DocAsset();
        asset.setScope("system");
        asset.setGroupId(groupId);
        asset.setAssetName(name);
        asset.setMimeType(mimeType);
        asset.setCreatedByUserId(ownerUserId);
        return store(asset, staticResource(classpathPath));
    }

    /** 备份导入：调用方已填好元数据，这里复制文件并保存行。 */
    public DocAsset storeImportedFile(DocAsset asset, Path sourceFile) throws IOException {
        // The input stream is closed by store; metadata the caller has already set, including
        // createdAt, is kept.
        return store(asset, Files.newInputStream(sourceFile));
    }

    /** 删除行和文件，不检查引用。 */
    public void deleteAsset(Long assetId) {
        // An unknown id does nothing.
        assetRepository.findById(assetId).ifPresent(this::remove);
    }

    /**
     * 无任何头像、页面缩略图或页面元素引用时删除。图库/系统素材（有分组）只通过图库删除，这里不动。
     */
    public void deleteAssetIfUnreferenced(Long assetId) {
        if (assetId == null) {
            return;
        }
        DocAsset asset = assetRepository.findById(assetId).orElse(null);
        // Rows with a group are left alone, as are missing rows and a null id.
        if (asset == null || asset.getGroupId() != null) {
            return;
        }
        // Sums reference counts across all seven tables that can point at an asset; a new table
        // that stores asset ids must be added here or its assets can be deleted while still in
        // use.
        long refs = maleDingRepository.countByAvatarAssetId(assetId)
                + spouseRepository.countByAvatarAssetId(assetId)
                + daughterRepository.countByAvatarAssetId(assetId)
                + sonInLawRepository.countByAvatarAssetId(assetId)
                + elementRepository.countByAssetId(assetId)
                + pageRepository.countByThumbnailAssetId(assetId)
                + memberRepository.countByAvatarAssetId(assetId);
        // Counting and deleting are separate steps, so a reference added between them is not seen.
        if (refs == 0) {
            remove(asset);
        }
    }

    /** 删除家族全部资源文件；行由调用方批量删除。 */
    public void deleteAllForFamily(Long familyId) {
        // Only files and thumbnails are removed; the rows stay until the caller deletes them, and
        // rows of other scopes for the same family are not touched.
        assetRepository.findByScopeAndFamilyId(ImageLibraryService.SCOPE_FAMILY, familyId).forEach(this::deleteFiles);
    }

    private DocAsset storeUpload(String scope, Long familyId, Long groupId, Long userId, MultipartFile file) throws IOException {
        // Empty and missing files are rejected before the type is checked.
        if (file == null || file.isEmpty()) {
            throw new IllegalArgumentException("上传文件为空");
        }
        // The type is chosen from the file name first and the declared content type second; the
        // file bytes themselves are not inspected.
        String mime = AssetMediaTypes.imageTypeOf(file.getOriginalFilename(), file.getContentType());
        if (mime == null) {
            throw new IllegalArgumentException("仅支持 PNG、JPEG、GIF、WebP、BMP、SVG 图片");
        }
        String name = file.getOriginalFilename();
        DocAsset asset = new DocAsset();
        asset.setScope(scope);
        asset.setFamilyId(familyId);
        asset.setGroupId(groupId);
        // A blank name is stored as null, and longer names are cut to the first 128 characters.
        asset.setAssetName(name == null || name.isBlank() ? null : name.substring(0, Math.min(128, name.length())));
        asset.setMimeType(mime);
        asset.setCreatedByUserId(userId);
        return store(asset, file.getInputStream());
    }

    /** 写入 files/{yyyyMM}/{uuid}{ext}，填 url、sizeBytes、createdAt 并保存。 */
    private DocAsset store(DocAsset asset, InputStream in) throws IOException {
        LocalDateTime now = LocalDateTime.now();
        // A new random UUID per call makes each stored url distinct; the month folder comes from
        // the current time.
        String url = "/files/" + now.format(MONTH) + "/" + UUID.randomUUID()
                + AssetMediaTypes.extensionFor(asset.getMimeType());
        // Goes through resolvePhysicalPath so the target is always checked to lie under the asset
        // root.
        Path target = resolvePhysicalPath(url);
        Files.createDirectories(target.getParent());
        try (in) {
            // Files.copy without replace options fails if the target already exists, and returns
            // the byte count that becomes sizeBytes; the try block closes the caller's stream
            // whether or not copying succeeds.
            asset.setSizeBytes(Files.copy(in, target));
        }
        // The url is set only after the copy succeeds, so a failed copy never saves a row pointing
        // at a missing file.
        asset.setUrl(url);
        // A creation time already on the row, as with backup imports, is kept.
        if (asset.getCreatedAt() == null) {
            asset.setCreatedAt(now);
        }
        return assetRepository.save(asset);
    }

    private void remove(DocAsset asset) {
        // The row is deleted first; file errors are only logged in deleteFiles, so they never undo
        // or block the row deletion.
        assetRepository.delete(asset);
        deleteFiles(asset);
    }

    private void deleteFiles(DocAsset asset) {
        try {
            // The thumbnail folder goes first, then the original; a bad url throws from
            // resolvePhysicalPath and is logged like an IO failure.
            FileSystemUtils.deleteRecursively(thumbDir(asset.getId()));
            Files.deleteIfExists(resolvePhysicalPath(asset.getUrl()));
        } catch (IOException | RuntimeException ex) {
            log.warn("删除资源文件失败 id={} url={}: {}", asset.getId(), asset.getUrl(), ex.toString());
        }
    }

    /**
     * Used by every read path so a missing file fails with one message before any stream is
     * opened.
     */
    private Path requireFile(DocAsset asset) {
        Path path = resolvePhysicalPath(asset.getUrl());
        if (!Files.isRegularFile(path)) {
            throw new IllegalArgumentException("资源文件不存在");
        }
        return path;
    }

    /** 目录 JSON 的 path 是 static 下的 Web 路径（如 assets/system-images/a.png）。 */
    private static InputStream staticResource(String path) throws IOException {
        // Backslashes become slashes and leading slashes are dropped, so "\assets\a.png" and
        // "/assets/a.png" both open static/assets/a.png; a missing resource throws IOException.
        return new ClassPathResource("static/" + path.replace('\\', '/').replaceFirst("^/+", "")).getInputStream();
    }

    private Path storageRoot() {
        // Absolute and normalized so the startsWith check in resolvePhysicalPath compares like
        // with like.
        return Paths.get(dataDir, "assets").toAbsolutePath().normalize();
    }

    private Path thumbDir(Long assetId) {
        // Thumbnails sit beside the files folder under the same root, keyed by asset id, so
        // deleting this folder removes every cached size at once.
        return storageRoot().resolve("thumbs").resolve(String.valueOf(assetId));
    }
}
