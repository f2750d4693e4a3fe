/*
 * Builds an ACTION_VIEW intent for the URI, limited to this app's package so only its own
 * activities resolve it; the caller starts it.
 */
package cn.seldenor.ezcx.thirdlibrary.router;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Router {
    /**
     * activity://... 打开应用内由intent-filter接收该Uri的页面
     */
    public static Object open(Context context, String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(context.getPackageName());
    }
}
