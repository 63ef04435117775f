/*
 * Picks the package of an installed browser that can open a URL in a Custom Tab, and caches that
 * choice in the companion for the whole process. getPackageNameToUse gathers the activities that
 * handle ACTION_VIEW for the URL and keeps those whose package also exposes the Custom Tabs
 * service. It then picks the only candidate. Otherwise it picks the default handler if it
 * qualifies and no app is registered for that specific URL, or else the first of four hard-coded
 * package names that is present.
 */
package com.zenleza.apps

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.text.TextUtils

class CustomTabHelper {

    fun getPackageNameToUse(context : Context , url : String) : String? {
        // A null result is not cached, so the lookup runs again on each call until some package
        // qualifies; once it is cached, later calls ignore their url.
        if(sPackageNameToUse != null) {
            return sPackageNameToUse
        }else{

                val packageManager = context.packageManager

                val activityIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                val defaultViewHandler : String? = packageManager.resolveActivity(activityIntent,0)?.activityInfo?.packageName
                val activities  : List<ResolveInfo> = packageManager.queryIntentActivities(activityIntent,0)
                
                val packagesSupportedCustomTab : MutableList<String> = ArrayList()
                
                
                for(info in activities){
                    val serviceIntent = Intent()
                    serviceIntent.action = "android.support.customtabs.action.CustomTabsService"
                    serviceIntent.setPackage(info.activityInfo.packageName)
                    // resolveService returns non-null only when this package declares the Custom
                    // Tabs service.
                    if(packageManager.resolveService(serviceIntent,0)!= null){
                        packagesSupportedCustomTab.add(info.activityInfo.packageName)
                    }
                }
            sPackageNameToUse = if(packagesSupportedCustomTab.isEmpty()){
                null
            }else if(packagesSupportedCustomTab.size == 1){
                packagesSupportedCustomTab[0]
            } else if(!TextUtils.isEmpty(defaultViewHandler)&& !hasSpecializedHandlerIntents(context,activityIntent) && packagesSupportedCustomTab.contains(defaultViewHandler)){
                defaultViewHandler
            } else if(packagesSupportedCustomTab.contains(STABLE_PACKAGE)){
                STABLE_PACKAGE
            } else if(packagesSupportedCustomTab.contains(BETA_PACKAGE)){
                BETA_PACKAGE
            } else if(packagesSupportedCustomTab.contains(DEV_PACKAGE)){
                DEV_PACKAGE
            } else if(packagesSupportedCustomTab.contains(LOCAL_PACKAGE)){
                LOCAL_PACKAGE
            }
                else null
            return sPackageNameToUse
        }

    }



    /**
     * Returns true when any handler's filter declares both a data authority and a data path,
     * meaning it is tied to particular URLs. An empty result or a RuntimeException from the
     * package manager gives false.
     */
    private fun hasSpecializedHandlerIntents(context: Context, intent: Intent): Boolean {
        try{
            val packageManager = context.packageManager
            // Without GET_RESOLVED_FILTER each ResolveInfo.filter is null and this always returns
            // false.
            val flags = PackageManager.GET_RESOLVED_FILTER
            val handlers = packageManager.queryIntentActivities(intent, flags)
            if(handlers == null || handlers.size == 0){
                return false
            }
            for(resolveInfo in handlers){
                val filter: IntentFilter = resolveInfo.filter ?: continue
                if(filter.countDataAuthorities()== 0 || filter.countDataPaths()== 0) continue
                if(resolveInfo.activityInfo == null) continue
                return true

            }
        }catch (e : RuntimeException){
            return false
        }
        return false
    }

    companion object{

        var sPackageNameToUse: String? = null

        val STABLE_PACKAGE = "com.android.chrome"

        val BETA_PACKAGE = "com.chrome.beta"

        val DEV_PACKAGE = "com.chrome.dev"

        val LOCAL_PACKAGE = "com.google.android.apps.chrome"

    }
}
