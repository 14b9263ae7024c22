/*
 * Fetches an offline license for one DownloadRequest2 and reports it to a LicenseCallback, calling
 * the callback directly on the caller's thread.
 */
package com.ralronia.aegis.core.download;

import android.content.Context;
import android.util.Log;

import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.offline.CodedException;
import com.ralronia.aegis.core.offline.ContentKey;
import com.ralronia.aegis.core.offline.DownloadRequest2;
import com.ralronia.aegis.core.offline.OfflineLicenseFetcher;

public class OfflineLicenseHelper2 {
  public final LicenseCallback callback;
  public final Context context;
  public final DownloadRequest2 request;
  // internal
  public int retryCount = 0;

  public OfflineLicenseHelper2(Context context, final DownloadRequest2 request,
                               LicenseCallback callback) {
    super();
    this.context = context;
    this.request = request;
    this.callback = callback;
  }

  /**
   * Fetches the offline license for the request this helper was created with and hands the
   * license or the error to the callback. Retries once on error codes 2036 and 2039.
   */
  public void requestLicense() {
    LicenseCallback callback = this.callback;
    DownloadRequest2 request = this.request;
    Context context = this.context;
    try {
      ContentKey key = OfflineLicenseFetcher.fetchLicenseOrThrow(
          context,
          request,
          OfflineLicenseFetcher.createDrmConfig(context, request)
      );
      callback.onLicenseResponse(key);
      Logger.debug("OffLicHlpr", "lic done");
    } catch (CodedException e) {
      // retryCount is never reset, so one helper retries only once in its lifetime. Example: code
      // 2036 raises retryCount to 1 and recurses, and a second error goes to onError.
      if (retryCount != 0 || (e.code != 2036 && e.code != 2039)) {
        callback.onError(e);
      } else {
        retryCount++;
        requestLicense();
      }
    } catch (Exception e) {
      // Errors other than CodedException are only logged, and the callback is not called.
      Log.e("OffLicHlpr", Log.getStackTraceString(e));
    }
  }
}
