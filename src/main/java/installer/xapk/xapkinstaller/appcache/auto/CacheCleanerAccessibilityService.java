/*
 * Drives the system settings screens through accessibility to clear one app's cache without
 * touching its data. A caller sets a listener and calls startCleaningForPackage on the bound
 * instance. The service then runs a step machine on the main-thread handler: step 0 clicks Clear
 * cache directly or opens the storage entry, step 1 clicks Clear cache there, and step 2 waits for
 * an app-info screen and reports success. Window events and failed attempts re-queue
 * performCacheClearAutomation, and a window recognized as a data-clearing dialog is dismissed with
 * Back. Finished packages are kept in a static set until the service reconnects or unbinds.
 */
package installer.xapk.xapkinstaller.appcache.auto;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.HashSet;
import java.util.Set;

public class CacheCleanerAccessibilityService extends AccessibilityService {

    private static final String TAG = "CacheCleanerService";
    /**
     * Set on connect and cleared on unbind; the static entry points act only through it, so they
     * report an error or do nothing until the system binds the service.
     */
    private static CacheCleanerAccessibilityService instance;
    /**
     * One shared listener for all runs. It is cleared on unbind, so callers must set it again
     * after a rebind.
     */
    private static OnCacheCleanListener cleanListener;

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Gates event handling and every posted callback; when false, queued attempts return without
     * acting.
     */
    private boolean isProcessing = false;
    /**
     * 0 means on the app page, 1 means the storage entry was clicked, and 2 means Clear cache was
     * clicked and the service is waiting to see the app-info page again.
     */
    private int currentStep = 0;
    private String targetPackage = "";
    /**
     * Holds packages whose run passed step 2; a later start for one of them reports success at
     * once without touching the UI.
     */
    private static Set<String> cleanedPackages = new HashSet<>();

    private static final int STEP_DELAY = 1500;
    /**
     * retryCount is incremented before the compare, so attempts 1 to 4 reschedule and the fifth
     * failed attempt at one step ends the run with failure.
     */
    private static final int MAX_RETRIES = 5;
    /**
     * Reset on every step change and on every window event, so a screen that keeps sending events
     * can retry a step for more than MAX_RETRIES attempts.
     */
    private int retryCount = 0;
    /**
     * Labels of the clear-cache button. A window that shows one is no data-clearing dialog.
     */
    private static final String[] CLEAR_CACHE_TEXTS = {
            "Clear cache", "CLEAR CACHE", "Clear Cache", "ক্যাশ পরিষ্কার করুন",
            "ক্যাশ মুছুন", "Cache löschen", "Borrar caché", "Vider le cache",
            "清除缓存", "キャッシュを削除", "캐시 삭제", "Cache leeren",
            "Limpar cache", "Очистить кэш"
    };

    /**
     * Called from finishProcessing on the main looper. The already-cleaned shortcut and the
     * missing-service error call it synchronously on the caller's thread.
     */
    public interface OnCacheCleanListener {
        void onCacheCleanComplete(String packageName, boolean success);
        void onCacheCleanError(String packageName, String error);
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        cleanedPackages.clear();

        // Replaces the declared config at runtime. View ids are reported so findNodeWithResourceId
        // can match them, and the 100 ms timeout coalesces bursts of the same event type.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED |
                AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED |
                AccessibilityEvent.TYPE_VIEW_CLICKED |
                AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags = AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS |
                AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        info.notificationTimeout = 100;

        setServiceInfo(info);
    }

    public static void setCleanListener(OnCacheCleanListener listener) {
        cleanListener = listener;
    }

    /**
     * With no bound service the error is reported synchronously and nothing is queued.
     */
    public static void startCleaningForPackage(String packageName) {
        if (instance != null) {
            instance.startCacheCleaning(packageName);
        } else {
            if (cleanListener != null) {
                cleanListener.onCacheCleanError(packageName, "Accessibility service not available");
            }
        }
    }

    public static boolean isServiceRunning() {
        return instance != null;
    }

    /**
     * Stops a run without notifying the listener. Pending callbacks stay queued but return at
     * their isProcessing check.
     */
    public static void stopCleaning() {
        if (instance != null) {
            instance.isProcessing = false;
            instance.currentStep = 0;
            instance.retryCount = 0;
        }
    }

    public void startCacheCleaning(String packageName) {
        // The listener is called before any state changes, so a run already active for another
        // package goes on undisturbed.
        if (cleanedPackages.contains(packageName)) {
            Log.d(TAG, "Package already cleaned: " + packageName);
            if (cleanListener != null) {
                cleanListener.onCacheCleanComplete(packageName, true);
            }
            return;
        }

        Log.d(TAG, "Starting cache cleaning for: " + packageName);
        // A call made while a run is active replaces the target and restarts from step 0. The
        // earlier run's pending callbacks are dropped so none acts for the new target.
        handler.removeCallbacksAndMessages(null);
        targetPackage = packageName;
        currentStep = 0;
        isProcessing = true;
        retryCount = 0;

        // The first attempt waits 1 s so the page can settle; a window event may trigger an
        // attempt sooner.
        handler.postDelayed(() -> {
            if (isProcessing) {
                performCacheClearAutomation();
            }
        }, 1000);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (!isProcessing) return;

        int eventType = event.getEventType();

        // Click events are subscribed to, but only window events move the run forward.
        if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ||
                eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {

            // The package is only logged, so events from any window, not just settings, trigger
            // attempts.
            String eventPackage = event.getPackageName() != null ?
                    event.getPackageName().toString() : "";

            Log.d(TAG, "Event received: " + eventType + " from package: " + eventPackage);

            // Each window event posts two callbacks: a 200 ms check that backs out of a
            // data-clearing dialog and a 500 ms step attempt. The first attempt that schedules
            // the next one drops the rest (scheduleNextStep), so a run keeps a single chain.
            handler.postDelayed(() -> {
                if (!isProcessing) return;
                AccessibilityNodeInfo rootNode = getRootInActiveWindow();
                if (rootNode != null) {
                    try {
                        if (isClearDataDialog(rootNode)) {
                            performGlobalAction(GLOBAL_ACTION_BACK);
                        }
                    } finally {
                        rootNode.recycle();
                    }
                }
            }, 200);

            // A new window may be a new screen, so the failure budget of the current step starts
            // over.
            retryCount = 0;

            handler.postDelayed(() -> {
                if (isProcessing) {
                    performCacheClearAutomation();
                }
            }, 500);
        }
    }

    @Override
    public void onInterrupt() {
        isProcessing = false;
        currentStep = 0;
        retryCount = 0;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Static state is cleared so later static calls report that the service is unavailable,
        // and a future connect starts with an empty set.
        instance = null;
        cleanListener = null;
        cleanedPackages.clear();
        return super.onUnbind(intent);
    }

    /**
     * Makes one attempt at the current step against the active window. Each path advances and
     * schedules, retries, finishes, or backs out of a dialog. After Back nothing is scheduled, and
     * the window event that Back causes triggers the next attempt.
     */
    private void performCacheClearAutomation() {
        AccessibilityNodeInfo rootNode = getRootInActiveWindow();
        if (rootNode == null) {
            retryCurrentStep();
            return;
        }

        Log.d(TAG, "Performing step: " + currentStep + " for package: " + targetPackage);

        try {
            // Checked before any step, so no click is ever made inside a data-clearing
            // confirmation.
            if (isClearDataDialog(rootNode)) {
                performGlobalAction(GLOBAL_ACTION_BACK);
                return;
            }

            switch (currentStep) {
                case 0:
                    // Some app-info pages show Clear cache directly, and a hit there skips step 1.
                    if (findAndClickClearCacheOnly(rootNode)) {
                        currentStep = 2;
                        retryCount = 0;
                        scheduleNextStep();
                    } else {
                        if (findAndClickStorageAndCache(rootNode)) {
                            currentStep = 1;
                            retryCount = 0;
                            scheduleNextStep();
                        } else {
                            retryCurrentStep();
                        }
                    }
                    break;

                case 1:
                    if (findAndClickClearCacheOnly(rootNode)) {
                        currentStep = 2;
                        retryCount = 0;
                        scheduleNextStep();
                    } else {
                        retryCurrentStep();
                    }
                    break;

                case 2:
                    // Success is judged by seeing a storage entry or an uninstall button. Because
                    // "Cache" is one of the storage labels and matching is by substring, a page
                    // still showing Clear cache also passes.
                    if (isOnAppInfoScreen(rootNode)) {
                        // Recorded before finishing, so a listener that restarts the same package
                        // gets the shortcut.
                        cleanedPackages.add(targetPackage);
                        finishProcessing(true);
                    } else {
                        retryCurrentStep();
                    }
                    break;
            }
        } finally {
            // The root from getRootInActiveWindow is owned here and recycled on every path, the
            // early Back return included.
            rootNode.recycle();
        }
    }

    /**
     * Returns true only when a click action reported success. Labels are tried first, then view
     * ids.
     */
    private boolean findAndClickClearCacheOnly(AccessibilityNodeInfo rootNode) {
        String[] dataClearingTexts = {
                "Clear data", "Clear all data", "Delete all data", "CLEAR DATA",
                "Clear storage", "Delete app data", "Erase all data", "ডেটা পরিষ্কার",
                "সব ডেটা মুছুন", "Daten löschen", "Borrar datos", "Supprimer données",
                "清除数据", "データを削除", "데이터 삭제"
        };

        // Labels are tried in array order, and each one searches the whole tree depth-first, so an
        // earlier label wins over an earlier position in the tree.
        for (String text : CLEAR_CACHE_TEXTS) {
            AccessibilityNodeInfo node = null;
            try {
                node = findNodeWithTextExcluding(rootNode, text, dataClearingTexts);
                if (node != null && performClickOnNode(node)) {
                    return true;
                }
            } finally {
                safeRecycle(node);
            }
        }

        // Ids match by substring of the full resource name, so "clear_cache" also matches a name
        // such as "pkg:id/clear_cache_btn".
        String[] cacheIds = {"clear_cache", "cache_clear", "btn_clear_cache"};
        for (String id : cacheIds) {
            AccessibilityNodeInfo node = null;
            try {
                node = findNodeWithResourceId(rootNode, id);
                // An id match is screened again by its visible text, since the id alone does not
                // tell a cache button from a data button.
                if (node != null && !isDataClearingButton(node) && performClickOnNode(node)) {
                    return true;
                }
            } finally {
                safeRecycle(node);
            }
        }

        return false;
    }

    /**
     * Returns false both when no storage entry is found and when neither it nor any ancestor is
     * clickable and enabled.
     */
    private boolean findAndClickStorageAndCache(AccessibilityNodeInfo rootNode) {
        AccessibilityNodeInfo node = findStorageOption(rootNode);
        if (node != null) {
            try {
                return performClickOnNode(node);
            } finally {
                safeRecycle(node);
            }
        }
        return false;
    }

    private boolean isClearDataDialog(AccessibilityNodeInfo rootNode) {
        if (rootNode == null) return false;

        // Many storage pages (and some app-info pages) show a Clear data button beside Clear
        // cache. Such a page is no confirmation dialog, whose window never offers Clear cache.
        for (String text : CLEAR_CACHE_TEXTS) {
            AccessibilityNodeInfo node = null;
            try {
                node = findNodeWithText(rootNode, text);
                if (node != null) {
                    return false;
                }
            } finally {
                safeRecycle(node);
            }
        }

        // Matching is by substring, so a long dialog message is found through any of these phrases
        // it contains.
        String[] dialogTexts = {
                "Delete app data", "Clear data", "Clear all data", "Delete all data",
                "This will delete all data", "All data will be deleted",
                "This will erase all data", "Data will be permanently deleted",
                "All this app's data will be deleted permanently",
                "সব ডেটা মুছে যাবে", "ডেটা স্থায়ীভাবে মুছে যাবে"
        };

        for (String text : dialogTexts) {
            AccessibilityNodeInfo node = null;
            try {
                node = findNodeWithText(rootNode, text);
                if (node != null) {
                    return true;
                }
            } finally {
                safeRecycle(node);
            }
        }

        return false;
    }

    /**
     * Tests text and description by lower-cased substring, letting the exact label "clear cache"
     * through. Example: "Clear storage" contains "storage" and returns true, and "Delete all data"
     * returns true.
     */
    private boolean isDataClearingButton(AccessibilityNodeInfo node) {
        if (node == null) return false;

        String[] dataClearingIndicators = {
                "data", "all data", "storage", "clear all", "delete all",
                "ডেটা", "সব ডেটা", "datos", "données", "数据", "データ"
        };

        CharSequence text = node.getText();
        CharSequence contentDesc = node.getContentDescription();

        if (text != null) {
            String lowerText = text.toString().toLowerCase();
            for (String indicator : dataClearingIndicators) {
                if (lowerText.contains(indicator.toLowerCase()) &&
                        !lowerText.equals("clear cache")) {
                    return true;
                }
            }
        }

        if (contentDesc != null) {
            String lowerDesc = contentDesc.toString().toLowerCase();
            for (String indicator : dataClearingIndicators) {
                if (lowerDesc.contains(indicator.toLowerCase()) &&
                        !lowerDesc.equals("clear cache")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Searches depth-first, node before children, and returns an obtained copy that the caller
     * must recycle. Each child fetched here is recycled after its subtree is searched, which the
     * returned copy survives.
     */
    private AccessibilityNodeInfo findNodeWithTextExcluding(AccessibilityNodeInfo rootNode, String targetText, String[] excludeTexts) {
        if (rootNode == null) return null;

        CharSequence text = rootNode.getText();
        CharSequence contentDesc = rootNode.getContentDescription();

        boolean isMatch = textMatches(text, targetText) || textMatches(contentDesc, targetText);

        if (isMatch) {
            String lowerText = (text != null) ? text.toString().toLowerCase() : "";
            String lowerDesc = (contentDesc != null) ? contentDesc.toString().toLowerCase() : "";

            // An excluded match is skipped, but its children are still searched
            boolean excluded = false;
            for (String excludeText : excludeTexts) {
                if (lowerText.contains(excludeText.toLowerCase()) ||
                        lowerDesc.contains(excludeText.toLowerCase())) {
                    excluded = true;
                    break;
                }
            }
            if (!excluded) {
                // The copy outlives the recycling of the nodes above it on the way back up the
                // recursion.
                return AccessibilityNodeInfo.obtain(rootNode);
            }
        }

        for (int i = 0; i < rootNode.getChildCount(); i++) {
            AccessibilityNodeInfo child = null;
            try {
                child = rootNode.getChild(i);
                if (child != null) {
                    AccessibilityNodeInfo result = findNodeWithTextExcluding(child, targetText, excludeTexts);
                    if (result != null) {
                        return result;
                    }
                }
            } finally {
                safeRecycle(child);
            }
        }
        return null;
    }

    /**
     * Clicks the node if it is clickable and enabled; otherwise walks up to the nearest clickable,
     * enabled ancestor, recycling each ancestor it passes. The node itself stays owned by the
     * caller, and any exception yields false.
     */
    private boolean performClickOnNode(AccessibilityNodeInfo node) {
        if (node == null) return false;

        try {
            if (node.isClickable() && node.isEnabled()) {
                Log.d(TAG, "Found and clicking: " + node.getText());
                return node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
            } else {
                AccessibilityNodeInfo parent = node.getParent();
                while (parent != null) {
                    if (parent.isClickable() && parent.isEnabled()) {
                        Log.d(TAG, "Clicking parent of: " + node.getText());
                        boolean result = parent.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                        safeRecycle(parent);
                        return result;
                    }
                    AccessibilityNodeInfo temp = parent.getParent();
                    safeRecycle(parent);
                    parent = temp;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The first label found wins, so "Storage & cache" is preferred over the bare "Storage" and
     * "Cache". The returned node must be recycled by the caller, and the id "storage" is only
     * tried when no label matches.
     */
    private AccessibilityNodeInfo findStorageOption(AccessibilityNodeInfo rootNode) {
        String[] storageTexts = {
                "Storage & cache", "Storage and cache", "Storage & Cache", "Storage",
                "Cache", "স্টোরেজ ও ক্যাশ", "স্টোরেজ", "Speicher & Cache",
                "Almacenamiento y caché", "Stockage et cache", "存储和缓存",
                "ストレージとキャッシュ", "저장공간 및 캐시"
        };

        for (String text : storageTexts) {
            AccessibilityNodeInfo node = findNodeWithText(rootNode, text);
            if (node != null) return node;
        }

        return findNodeWithResourceId(rootNode, "storage");
    }

    /**
     * Returns the first match or null, as findStorageOption does, and the caller recycles the
     * result.
     */
    private AccessibilityNodeInfo findUninstallButton(AccessibilityNodeInfo rootNode) {
        String[] uninstallTexts = {
                "Uninstall", "Uninstall updates", "卸载", "アンインストール", "Desinstalar"
        };

        for (String text : uninstallTexts) {
            AccessibilityNodeInfo node = findNodeWithText(rootNode, text);
            if (node != null) return node;
        }

        return findNodeWithResourceId(rootNode, "uninstall");
    }

    /**
     * Both lookups run before either node is recycled; either one being present counts as the
     * app-info screen.
     */
    private boolean isOnAppInfoScreen(AccessibilityNodeInfo rootNode) {
        if (rootNode == null) return false;

        AccessibilityNodeInfo storageNode = null;
        AccessibilityNodeInfo uninstallNode = null;
        try {
            storageNode = findStorageOption(rootNode);
            uninstallNode = findUninstallButton(rootNode);
            return (storageNode != null) || (uninstallNode != null);
        } finally {
            safeRecycle(storageNode);
            safeRecycle(uninstallNode);
        }
    }

    /**
     * Same traversal and ownership as findNodeWithTextExcluding, with no exclusions.
     */
    private AccessibilityNodeInfo findNodeWithText(AccessibilityNodeInfo rootNode, String targetText) {
        if (rootNode == null) return null;

        CharSequence text = rootNode.getText();
        CharSequence contentDesc = rootNode.getContentDescription();

        if (textMatches(text, targetText) || textMatches(contentDesc, targetText)) {
            return AccessibilityNodeInfo.obtain(rootNode);
        }

        for (int i = 0; i < rootNode.getChildCount(); i++) {
            AccessibilityNodeInfo child = null;
            try {
                child = rootNode.getChild(i);
                if (child != null) {
                    AccessibilityNodeInfo result = findNodeWithText(child, targetText);
                    if (result != null) {
                        return result;
                    }
                }
            } finally {
                safeRecycle(child);
            }
        }
        return null;
    }

    /**
     * Both sides are lower-cased and trimmed, and contains covers equals. Example: " CLEAR CACHE "
     * matches "Clear cache", and so does "Clear cache size". Lower-casing uses the default locale.
     */
    private boolean textMatches(CharSequence text, String target) {
        if (text == null || target == null) return false;
        String lowerText = text.toString().toLowerCase().trim();
        String lowerTarget = target.toLowerCase().trim();
        return lowerText.equals(lowerTarget) || lowerText.contains(lowerTarget);
    }

    /**
     * Case-insensitive substring test on the full resource name, with the same copy-and-recycle
     * rules as the text search.
     */
    private AccessibilityNodeInfo findNodeWithResourceId(AccessibilityNodeInfo rootNode, String resourceId) {
        if (rootNode == null) return null;

        String viewId = rootNode.getViewIdResourceName();
        if (viewId != null && viewId.toLowerCase().contains(resourceId.toLowerCase())) {
            return AccessibilityNodeInfo.obtain(rootNode);
        }

        for (int i = 0; i < rootNode.getChildCount(); i++) {
            AccessibilityNodeInfo child = null;
            try {
                child = rootNode.getChild(i);
                if (child != null) {
                    AccessibilityNodeInfo result = findNodeWithResourceId(child, resourceId);
                    if (result != null) {
                        return result;
                    }
                }
            } finally {
                safeRecycle(child);
            }
        }
        return null;
    }

    /**
     * Example: step 1 fails 4 times, each followed by a 1.5 s reschedule, and the fifth failure
     * calls finishProcessing(false), unless a window event resets the count in between.
     */
    private void retryCurrentStep() {
        retryCount++;
        if (retryCount >= MAX_RETRIES) {
            Log.d(TAG, "Max retries reached for step: " + currentStep);
            finishProcessing(false);
        } else {
            Log.d(TAG, "Retrying step " + currentStep + ", attempt: " + retryCount);
            scheduleNextStep();
        }
    }

    private void scheduleNextStep() {
        // Attempts queued by other window events are dropped, so no second chain of steps runs.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            if (isProcessing) {
                performCacheClearAutomation();
            }
        }, STEP_DELAY);
    }

    /**
     * State is reset before the listener runs, and the listener may start the next package's run.
     */
    private void finishProcessing(boolean success) {
        Log.d(TAG, "Finishing processing. Success: " + success + " for package: " + targetPackage);
        isProcessing = false;
        currentStep = 0;
        retryCount = 0;

        // Queued callbacks are not removed here. They stop at their isProcessing check unless the
        // listener has started a new run, and a new start clears them first.
        if (cleanListener != null) {
            if (success) {
                cleanListener.onCacheCleanComplete(targetPackage, true);
            } else {
                cleanListener.onCacheCleanError(targetPackage, "Failed to complete cache cleaning");
            }
        }
    }

    /**
     * recycle throws IllegalStateException on a node that was already recycled, and that case is
     * logged and ignored.
     */
    private void safeRecycle(AccessibilityNodeInfo node) {
        if (node != null) {
            try {
                node.recycle();
            } catch (IllegalStateException e) {
                Log.d(TAG, "Node already recycled: " + e.getMessage());
            }
        }
    }
}
