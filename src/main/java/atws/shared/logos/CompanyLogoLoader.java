/*
 * Keeps one shared image cache for company logos of stock contracts, with files named from the
 * contract id and a logo style. initialize asks LinksManager for the "company_logo" links; the
 * reply sets the URL prefix for cache keys and then calls flushPendingKeys. Callers use
 * prefetchLogo or prefetchLogoByConid to start a download, and requestLogo or requestLogoByConid
 * to get a bitmap through an ImageCallback. Each of these builds the name with buildFileName.
 * Sources that are not stocks, and ids that are null or special values, are turned away before any
 * request, and the request methods then pass null to the callback.
 */
package atws.shared.logos;

import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.util.BaseUIUtil;

import app.contract3.SecType;

import control.LinksManager;
import control.RuleSource;

import imageloader.ImageCache;
import imageloader.RemoteImageLoader;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.links.Link;
import app.links.LinksListener;

import app.sso.SsoImageLoader;

import app.text.Logger;
import utils.StringUtils;

import utils.CommonUtils2;

public class CompanyLogoLoader extends ImageCache {

    /**
     * Starts empty and is filled on the first getInstance call; every later call returns the
     * stored loader.
     */
    public final static AtomicReference<CompanyLogoLoader> instance = new AtomicReference<>();

    /**
     * Used as the update function for the reference: it returns the current loader if there is
     * one, or else a new loader.
     */
    public static CompanyLogoLoader ensureInstance(CompanyLogoLoader instance) {
        if (instance == null) {
            instance = new CompanyLogoLoader();
        }
        return instance;
    }

    public static CompanyLogoLoader getInstance() {
        return instance.updateAndGet(CompanyLogoLoader::ensureInstance);
    }

    @Override
    public RemoteImageLoader getLoader() {
        return SsoImageLoader.getInstance();
    }

    @Override
    public void initialize() {
        LinksManager.instance().requestLinks("company_logo", new LinksListener() {
            @Override public void report(String error) {
                getFailureLogger(CompanyLogoLoader.this).err("requestLinks.failed: " + error);
            }

            @Override public void onLinks(Map<String, List<Link>> result) {
                // Only a map that is not empty is logged as text, wrapped by buildTaggedMessage;
                // otherwise the log line ends in "null".
                String msg = !StringUtils.isEmptyMap(result) ? result.toString() : null;
                if (StringUtils.isNotEmpty(msg))
                    msg = BaseUIUtil.buildTaggedMessage(msg);
                getLogger(CompanyLogoLoader.this).log("requestLinks.onLinks OK: " + msg);
                List<Link> company_logo = result.get("company_logo");
                // Without this entry, neither setLogoLink nor completeLoading runs, so the key
                // prefix stays as it was.
                if (company_logo == null) {
                    getErrorLogger(CompanyLogoLoader.this).err(".onLinks. Link data was not found in response");
                    return;
                }
                for (Link link : company_logo) {
                    // Each matching link overwrites the prefix, so if several match, the last one
                    // wins. When the persisted setting turns off server links, a fixed default URL
                    // is used in place of the resolved one.
                    if ("company_logo".equals(link.getDisplayName())) {
                        setLogoLink(CompanyLogoLoader.this, TwsPersistentSettings.instance.useLogoLinkFromServer() ? link.getResolvedUrl() : "https://api.broker.example/v1/api/benzinga/image/");
                    }
                }
                // Runs even when no link matched the display name.
                completeLoading(CompanyLogoLoader.this);
            }
        });
    }

    @Override
    public String cacheKey(String imageName) {
        // Adds a fixed query to the base key, so a name such as "265598_0.png" maps to the base
        // key for that name followed by "?useConid=1".
        return super.cacheKey(imageName) + "?useConid=1";
    }

    public static String buildFileName(String contractKey, CompanyLogoType type) {
        // For example, key "265598" with WHITE gives "265598_1.png". A null key gives "_1.png".
        return StringUtils.nullToEmpty(contractKey) + "_" + type.id() + ".png";
    }

    public void prefetchLogo(RuleSource source, CompanyLogoType type) {
        if(source != null && SecType.isStock(SecType.fromCode(source.getSecType()))) {
            prefetchLogoByConid(source.getComboContract().getConId(), type);
        }
    }

    public void prefetchLogoByConid(Integer conId, CompanyLogoType type) {
        // A null id or a special int value starts no request.
        if(!CommonUtils2.isNullOrSpecialInt(conId)) {
            requestImage(buildFileName(conId.toString(), type));
        }
    }

    public void requestLogo(RuleSource ruleSource, CompanyLogoType logoType, int size, ImageCallback imageCallback) {
        // A null source, a sec type that is not a stock, or a contract id of zero or
        // Integer.MAX_VALUE sends null to the callback right away. No load is started in those
        // cases.
        if (ruleSource == null || !SecType.isStock(SecType.fromCode(ruleSource.getSecType())) || StringUtils.isZeroOrMaxInt(ruleSource.getComboContract().getConId()))   {
            imageCallback.onBitmap(null);
            return;
        }

        final String fileName = buildFileName(Integer.toString(ruleSource.getComboContract().getConId()), logoType);
        loadImage(fileName, size, imageCallback);
    }

    public void requestLogoByConid(Integer conId, CompanyLogoType logoType, int size, ImageCallback imageCallback) {
      if (CommonUtils2.isNullOrSpecialInt(conId)) {
          imageCallback.onBitmap(null);
          return;
      }
      final String fileName = buildFileName(conId.toString(), logoType);
      loadImage(fileName, size, imageCallback);
    }


    @Override
    public String getCacheName() {
        return "CompanyLogoLoader";
    }

    /**
     * The three logger getters all return the same data source of the cache, so they differ only
     * in name.
     */
    public static Logger getLogger(CompanyLogoLoader loader) {
        return loader.getDataSource();
    }

    public static Logger getErrorLogger(CompanyLogoLoader loader) {
        return loader.getDataSource();
    }

    public static Logger getFailureLogger(CompanyLogoLoader loader) {
        return loader.getDataSource();
    }

    public static void setLogoLink(CompanyLogoLoader loader, String link) {
        loader.setKeyPrefix(link);
    }

    public static void completeLoading(CompanyLogoLoader loader) {
        loader.flushPendingKeys();
    }

    /**
     * The id of each type becomes the suffix in buildFileName, so each style of a logo is cached
     * under its own file.
     */
    public enum CompanyLogoType {
        ORIGINAL("0"),
        WHITE("1"),
        GRAYSCALE("2");

        private final String m_id;

        CompanyLogoType(String id) {
            m_id = id;
        }

        public String id() {
            return m_id;
        }
    }

}
