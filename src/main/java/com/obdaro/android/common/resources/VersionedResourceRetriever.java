package com.obdaro.android.common.resources;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Downloads resources and stores them in the output file given by the
 * storage configuration.
 */
public class VersionedResourceRetriever implements ResourceRetriever {

	/**
	 * Builds the download proxy used for a resource url
	 * 
	 */
	public static interface ProxyFactory {
		public ResourceDownloadProxy buildProxy(String url) throws IOException;
	}

	private static final int HTTP_NOT_MODIFIED = 304;
	private static final int HTTP_OK = 200;
	private static final int HTTP_REDIRECT = 307;
	/**
	 * The default factory can be swapped through the package-private setter below, for example to
	 * supply a different download proxy.
	 */
	private ProxyFactory mProxyFactory = new DefaultResourceDownloadProxy.DefaultProxyFactory();

	/**
	 * Replace the default ProxyFactory that will be used to generate proxy
	 * objects
	 * 
	 * @param proxyFactory
	 *            new {@link ProxyFactory}
	 */
	void setResourceDownloadProxyFactory(ProxyFactory proxyFactory) {
		Preconditions.checkNotNull(proxyFactory);
		mProxyFactory = proxyFactory;
	}

	@Override
	public ResourceRetrivalResult downloadResource(
			ResourceStore.StorageConfiguration conf, String urlToResource) {
		Preconditions.checkNotNull(conf);
		Preconditions.checkNotNull(urlToResource);
		return internalDownloadResource(conf, urlToResource, null);
	}

	@Override
	public ResourceRetrivalResult downloadResource(
			ResourceStore.StorageConfiguration conf, String urlToResource,
			String existingMd5Hash) {
		Preconditions.checkNotNull(conf);
		Preconditions.checkNotNull(urlToResource);
		Preconditions.checkNotNull(existingMd5Hash);
		return internalDownloadResource(conf, urlToResource, existingMd5Hash);
	}

	private ResourceRetrivalResult internalDownloadResource(
			ResourceStore.StorageConfiguration conf, String urlToResource,
			String existingMd5Hash) {

		// The result starts out holding the requested url; each branch of the switch fills in the
		// rest.
		ResourceRetrivalResult res = new ResourceRetrivalResult(urlToResource);

		try {
			ResourceDownloadProxy proxy = mProxyFactory
					.buildProxy(urlToResource);
			// A hash is only handed to the proxy when one was supplied; the one-argument overload
			// passes null.
			if (existingMd5Hash != null) {
				proxy.setExistingChecksum(existingMd5Hash);
			}
			int httpRes = proxy.getReturnCode();
			res.setHttpResult(httpRes);
			File fileDest = conf.getOutputFile(urlToResource);
			switch (httpRes) {
			case HTTP_OK:
				// The checksum the proxy reports becomes the current one, and any hash the caller
				// supplied is kept as the previous checksum.
				final String checksum = proxy.getChecksum();
				proxy.downloadToFile(fileDest);
				res.setChecksum(checksum);
				if (existingMd5Hash != null) {
					res.setPreviousChecksum(existingMd5Hash);
				}
				res.setFileLocation(fileDest);
				res.setWasDownloaded(true);
				break;
			case HTTP_NOT_MODIFIED:
				// Nothing is fetched on 304, so the caller's hash stays current and the configured
				// output file is reported as the existing copy.
				res.setChecksum(existingMd5Hash);
				res.setFileLocation(fileDest);
				res.setWasDownloaded(false);
				break;
			case HTTP_REDIRECT:
				String origUrl = urlToResource;
				String newUrl = proxy.getRedirectLocation();
				// The redirect is followed with the same stored hash, and the url is reset
				// afterwards so callers see the url they asked for.
				res = internalDownloadResource(conf, newUrl, existingMd5Hash);
				res.setUrl(origUrl);
				break;
			default:
				res.setWasDownloaded(false);
				break;
			}
		} catch (IOException e) {
			// A download that broke off has already overwritten the cached copy, so the partial
			// file is removed; the store then finds no copy and drops the resource's metadata.
			if (res.getHttpResult() == HTTP_OK) {
				FileUtils.deleteQuietly(conf.getOutputFile(urlToResource));
			}
		}

		return res;
	}
}
