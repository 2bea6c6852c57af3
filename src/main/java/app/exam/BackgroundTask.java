package app.exam;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import app.collection.WeakRefIterator;
import app.delegate.AppLocaleManager;
import app.delegate.LanguageTagCompat;
import app.delegate.LocaleAwareContext;
import app.delegate.LocaleListCompat;
import app.locale.LocaleListHolder;
import app.locale.LocaleListWrapper;
import app.startup.DatePickerHelper;
import app.startup.DatePickerOptions;
import app.storage.AppLocaleStore;
import app.sync.ContextUtils;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runnable whose behaviour is picked by kind: 0 and 1 sync, 2 moves stored app locales to the
 * framework, 3 runs kind 4 on a new thread, and any other value applies the date picker defaults.
 */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Context context;

    public BackgroundTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ContextUtils.syncNow(this.context);
                return;
            case 1:
                ContextUtils.syncNow(this.context);
                return;
            case 2:
                // Per-app locales are handled by the framework only from API 33, so older devices
                // only get the flag set.
                int i = Build.VERSION.SDK_INT;
                if (i >= 33) {
                    Context context = this.context;
                    ComponentName componentName = new ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    // 1 is COMPONENT_ENABLED_STATE_ENABLED. The component is enabled once the move
                    // is done, so this block runs at most once per install.
                    if (context.getPackageManager().getComponentEnabledSetting(componentName) != 1) {
                        LocaleListHolder localeListHolder;
                        resolved:
                        {
                            if (i >= 33) {
                                // Uses the locale service of the first delegate that is still
                                // alive and has a context. Dead weak references and null contexts
                                // are skipped.
                                Iterator it = AppLocaleManager.activeDelegates.iterator();
                                while (true) {
                                    WeakRefIterator weakRefIterator = (WeakRefIterator) it;
                                    Object localeService;
                                    if (weakRefIterator.hasNext()) {
                                        AppLocaleManager appLocaleManager = (AppLocaleManager) ((WeakReference) weakRefIterator.next()).get();
                                        if (appLocaleManager == null) {
                                            continue;
                                        }
                                        Context delegateContext = ((LocaleAwareContext) appLocaleManager).context;
                                        if (delegateContext == null) {
                                            continue;
                                        }
                                        localeService = delegateContext.getSystemService("locale");
                                    } else {
                                        localeService = null;
                                    }
                                    if (localeService != null) {
                                        LocaleList localeList = LocaleListCompat.getLocales(localeService);
                                        localeListHolder = new LocaleListHolder(new LocaleListWrapper(localeList));
                                        break resolved;
                                    }
                                    break;
                                }
                                // No live delegate with a locale service was found, so this counts
                                // as having no framework locales.
                                localeListHolder = LocaleListHolder.EMPTY;
                            } else {
                                LocaleListHolder storedLocales = AppLocaleManager.storedLocales;
                                if (storedLocales == null) {
                                    storedLocales = LocaleListHolder.EMPTY;
                                }
                                localeListHolder = storedLocales;
                            }
                        }
                        // Stored tags are copied only when the framework has no locales yet, so a
                        // choice already made at system level is never overwritten.
                        if (localeListHolder.wrapper.localeList.isEmpty()) {
                            String languageTags = AppLocaleStore.readLanguageTags(context);
                            Object systemService = context.getSystemService("locale");
                            if (systemService != null) {
                                LocaleListCompat.setLocales(systemService, LanguageTagCompat.forLanguageTags(languageTags));
                            }
                        }
                        // Flags 1 is DONT_KILL_APP, so enabling the marker component does not
                        // restart the process.
                        context.getPackageManager().setComponentEnabledSetting(componentName, 1, 1);
                    }
                }
                // Set on every kind-2 run, including below API 33 and when the move had already
                // been done.
                AppLocaleManager.frameworkSyncChecked = true;
                return;
            case 3:
                // With 0 core threads and a 0 ms keep-alive, the single worker thread ends once
                // the kind-4 task finishes.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new BackgroundTask(this.context, 4));
                return;
            default:
                DatePickerOptions datePickerOptions = new DatePickerOptions(0);
                com.google.android.material.datepicker.c_2 callback = DatePickerHelper.defaultCallback;
                DatePickerHelper.apply(this.context, datePickerOptions, callback, false);
                return;
        }
    }
}
