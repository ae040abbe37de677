/*
 * Shows a full-screen consent dialog that loads an HTML page from the app's assets into a WebView,
 * fills its placeholders with translated strings for the chosen language, adds the app id to the
 * terms and privacy links, and reports the user's choice through a ResultReceiver. Callers fill a
 * Builder, whose Bundle becomes the fragment arguments in showGDPR, and onCreate reads those
 * arguments back. The page signals that it is done by navigating to about:blank, and the
 * WebViewClient reads checkbox markers from that URL; other links open outside the dialog. A back
 * press, a load error or a missing asset file each lead to cancellation. mAlreadyDismissed lets
 * only the first accept or cancel send a result and dismiss the dialog.
 */
package games.my.mrgs.gdpr.internal;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.gdpr.R;
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;

public class MRGSGDPRDialog extends DialogFragment {

    /**
     * Bundle keys written by Builder.build and read back by extractDataFromArguments, so both
     * sides must use the same constants.
     */
    private static final String EXTRA_APP_ID = "app_id";
    private static final String FILE_KEY = "GDPR_FILE";
    private static final String RECEIVER_KEY = "GDPR_RESULT_RECEIVER";
    private static final String LANGUAGE_KEY = "LANGUAGE";
    private static final String COLOR_KEY = "WEBVIEW_BACKGROUND";
    private static final String EXTERNAL_LINKS_IN_WEB_VIEW = "external_links_in_web_view";

    /**
     * Placeholders in the HTML asset; translateText swaps each one for a string from the
     * translation table.
     */
    private static final String GDPR_CONTINUE_BUTTON = "$GDPR_CONTINUE_BUTTON$";
    private static final String GDPR_SUBMIT_BUTTON = "$GDPR_SUBMIT_BUTTON$";
    private static final String GDPR_ADVERTISING_CHECK_BOX = "$GDPR_ADVERTISING_CHECK_BOX$";
    private static final String GDPR_ADVERTISING_TEXT = "$GDPR_ADVERTISING_TEXT$";
    private static final String GDPR_UPDATE_CHECKBOX = "$GDPR_UPDATE_CHECK_BOX$";
    private static final String GDPR_UPDATE_TEXT = "$GDPR_UPDATE_TEXT$";
    private static final String GDPR_UPDATE_HEADER = "$GDPR_UPDATE_HEADER$";
    private static final String GDPR_TEXT = "$GDPR_TEXT$";
    private static final String GDPR_HEADER = "$GDPR_HEADER$";

    private static final String ERROR_BUTTON_DEFAULT = "OK";
    private static final String ERROR_MESSAGE_DEFAULT = "Fail to load page";
    private static final String ERROR_TITLE_DEFAULT = "Connection error";
    /**
     * The page navigates here to finish; shouldOverrideUrlLoading matches it as a prefix, so
     * markers may follow it.
     */
    private static final String COMPLETION_URL = "about:blank";

    /**
     * Link prefixes that get the current language appended, forming the exact quoted links that
     * modifyTermsLink looks for.
     */
    private static final String MATCHER_GDPR_TERMS_LINK = "https://mrgs.my.games/pub/terms.php?lang=";
    private static final String MATCHER_GDPR_PRIVACY_LINK = "https://mrgs.my.games/pub/privacy.php?lang=";

    /**
     * Shared static layout params that fill the parent; addWebView applies them to the WebView.
     */
    private static final FrameLayout.LayoutParams MATCH =
            new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );

    private ProgressBar mProgress;
    private WebView mWebView;
    private int mBackgroundColor;

    private boolean mPageLoaded = false;
    private String gdprFileName;
    private ResultReceiver resultReceiver;
    /**
     * Result state that sendResult reads; the accept and cancel paths set both fields before
     * calling it.
     */
    private boolean userAcceptedGDPR;
    private boolean withAdvertising;
    /**
     * Stays "en" unless the argument language passes isLanguageSupported.
     */
    private String language = "en";

    private String appId;
    /**
     * Guard shared by the accept, cancel and error paths, so the receiver gets at most one result.
     */
    private boolean mAlreadyDismissed;
    private boolean externalLinksInWebView = false;

    /**
     * Collects the dialog settings; its setters are package-private, so only this package can
     * configure a dialog.
     */
    public static class Builder {

        private String appId;
        private String fileName;
        private String language;
        private ResultReceiver resultReceiver;
        private int webViewColor;
        private boolean isExternalLinksInWebView = false;

        void setAppId(String appId) {
            this.appId = appId;
        }

        void setFileName(String fileName) {
            this.fileName = fileName;
        }

        void setLanguage(String language) {
            this.language = language;
        }

        void setResultReceiver(ResultReceiver resultReceiver) {
            this.resultReceiver = resultReceiver;
        }

        void setWebViewColor(int webViewColor) {
            this.webViewColor = webViewColor;
        }

        void setWebViewForExternalLinks(boolean externalLinksInWebView) {
            this.isExternalLinksInWebView = externalLinksInWebView;
        }

        /**
         * An unset color is stored as 0, which Color reads as fully transparent, so the
         * Color.BLACK fallback in extractDataFromArguments applies only when this key is absent. A
         * null language is left out, and the dialog then keeps its default.
         */
        Bundle build() {
            Bundle extras = new Bundle();
            extras.putString(EXTRA_APP_ID, appId);
            extras.putString(FILE_KEY, fileName);
            if (language != null) {
                extras.putString(LANGUAGE_KEY, language);
            }
            extras.putInt(COLOR_KEY, webViewColor);
            extras.putBoolean(EXTERNAL_LINKS_IN_WEB_VIEW, isExternalLinksInWebView);
            extras.putParcelable(RECEIVER_KEY, resultReceiver);
            return extras;
        }
    }

    private class SupportWebViewClient extends WebViewClient {

        /**
         * Set by the first completion URL; every later navigation is swallowed so the result is
         * evaluated only once.
         */
        private boolean isFinishing = false;

        @Override
        public void onPageFinished(WebView view, String url) {
            // Marks the page as loaded and starts hiding the spinner, which setProgress does after
            // a short delay.
            mPageLoaded = true;
            super.onPageFinished(view, url);
            setProgress(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            if (isFinishing)
                return true;

            // A completion URL is not loaded. Its text is checked for checkbox markers after a 128
            // ms delay on the main handler.
            if (url.startsWith(COMPLETION_URL)) {
                isFinishing = true;
                // The page reports the chosen checkboxes through the URL; evaluate it shortly after.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissIfNeeded(url);
                    }
                }, 128L);
            } else {
                Log.d("MRGSGDPR", "Opening external URL - " + url);
                Activity activity = getActivity();
                // With the flag off, or with no activity, the link goes to an ACTION_VIEW intent
                // instead.
                if (externalLinksInWebView && activity != null) {
                    MRGSWebViewActivity.start(activity, "GDPR", url);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // If no installed app can handle the intent, the link opens in the in-app web
                    // screen. With a null activity the intent is started directly.
                    if (activity != null && intent.resolveActivity(activity.getPackageManager()) == null) {
                        // Open in new window
                        MRGSWebViewActivity.start(activity, "GDPR", url);
                    } else {
                        startActivity(intent);
                    }
                }
            }

            // Returning true means the WebView itself never navigates away from the consent page.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // handleError cancels the dialog whatever the error is, so any failed load counts as a
            // refusal.
            handleError(new IOException(description + " (" + errorCode + ")"));
        }

        /**
         * Plain substring checks: "...checkboxAgree...checkboxContact" accepts with advertising,
         * "...checkboxAgree" accepts without it, and a URL with only "checkboxContact" or no
         * marker sends nothing at all.
         */
        private void dismissIfNeeded(String url) {
            boolean isAccepted = url.contains("checkboxAgree");
            boolean isAdvertisingAccepted = url.contains("checkboxContact");

            if (isAccepted) {
                userHasAcceptedGDPR(isAdvertisingAccepted);
            }
        }
    }

    /**
     * Forwards the page's console output to the verbose log.
     */
    private class SupportWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            MRGSLog.vp("MRGSGDPR Console " + String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message()));
            return super.onConsoleMessage(consoleMessage);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MRGSLog.vp("MRGSGDPRDialog Activity onCreate");

        // Without a file name and a receiver the fragment cannot show content or report a result,
        // so creation fails fast.
        if (!extractDataFromArguments(getArguments())) {
            throw new IllegalStateException("GDPR filename and callback not set!");
        }

        mAlreadyDismissed = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back press is turned into cancellation instead of a plain dismiss, so the receiver still
        // gets RESULT_CANCELED.
        return new Dialog(getActivity(), R.style.GDPRTheme) {
            @Override
            public void onBackPressed() {
                userHasCanceledGDPR();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Order matters: setProgress touches both mProgress and mWebView, so both must exist
        // first. The progress bar is added last so it sits above the WebView.
        FrameLayout root = createRootLayout(inflater.getContext());
        addWebView(root);
        addProgressBar(root);
        setProgress(true);

        // Before KitKat the WebView is drawn with a software layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // If the asset is read, the text is translated when a matching table exists, its links are
        // rewritten and it is loaded. If the read fails, cancellation is posted instead.
        Optional<String> gdprData = getGdprDataFromFile(gdprFileName);
        if (gdprData.isPresent()) {
            Optional<MRGSList> mrgsList = MRGSGDPRImpl.getGDPRTranslation(getActivity());
            Optional<MRGSMap> mrgsMap = getTranslationForLanguage(mrgsList, language);

            String data = gdprData.get();

            if (mrgsMap.isPresent()) {
                data = translateText(data, mrgsMap.get());
            }

            data = modifyTermsLink(data);
            loadData(data);
        } else {
            // Posted to the main handler, so cancellation runs after onCreateView has returned the
            // root view.
            scheduleCancellation();
        }

        return root;
    }

    private FrameLayout createRootLayout(Context context) {
        FrameLayout root = new FrameLayout(context);
        // Uses the color read from the arguments, which shows around and behind the WebView.
        root.setBackgroundColor(mBackgroundColor);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Each window focus change applies the full-screen flags again, for example after the
            // system bars were revealed.
            ViewTreeObserver vto = root.getViewTreeObserver();
            vto.addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    setFullScreenMode();
                }
            });
        }
        return root;
    }

    private void addWebView(ViewGroup parent) {
        mWebView = new WebView(parent.getContext());

        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new SupportWebViewClient());
        mWebView.setWebChromeClient(new SupportWebChromeClient());

        // Scripts and DOM storage are enabled for the loaded page.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        // A minimum of 1 lets the page's own CSS font sizes apply almost unchanged.
        mWebView.getSettings().setMinimumFontSize(1);
        mWebView.getSettings().setMinimumLogicalFontSize(1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Safe Browsing is turned off on Android O and later.
            mWebView.getSettings().setSafeBrowsingEnabled(false);
        }

        mWebView.setLayoutParams(MATCH);
        parent.addView(mWebView);
    }

    private void addProgressBar(ViewGroup parent) {
        mProgress = new ProgressBar(parent.getContext());
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );
        params.gravity = Gravity.CENTER;
        mProgress.setLayoutParams(params);
        parent.addView(mProgress);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Disable saving state
    }

    private boolean extractDataFromArguments(Bundle args) {
        // Expects non-null args, as set by showGDPR. A null appId is kept and later turns off link
        // rewriting in modifyTermsLink.
        appId = args.getString(EXTRA_APP_ID, null);
        gdprFileName = args.getString(FILE_KEY);
        resultReceiver = args.getParcelable(RECEIVER_KEY);
        String language = args.getString(LANGUAGE_KEY);
        if (isLanguageSupported(language)) {
            this.language = language;
        }
        mBackgroundColor = args.getInt(COLOR_KEY, Color.BLACK);
        // This key feeds externalLinksInWebView, which routes links to the in-app web screen.
        externalLinksInWebView = args.getBoolean(EXTERNAL_LINKS_IN_WEB_VIEW);
        // True only when both the file name and the receiver are present; onCreate throws
        // otherwise.
        return gdprFileName != null && resultReceiver != null;
    }

    public static void showGDPR(Activity activity, Builder builder) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        MRGSGDPRDialog gdprDialog = new MRGSGDPRDialog();
        // The Builder's Bundle becomes the fragment arguments, so onCreate can read them back when
        // the fragment is created.
        gdprDialog.setArguments(builder.build());
        gdprDialog.show(fragmentManager, "MRGSGDPR");
    }

    private void handleError(Exception error) {
        // Can be reached from a WebView callback; the flag is checked again inside
        // userHasCanceledGDPR once on the main thread.
        if (mAlreadyDismissed)
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                userHasCanceledGDPR();
            }
        });
    }

    private void scheduleCancellation() {
        handler.post(this::userHasCanceledGDPR);
    }

    /**
     * Setting the flag first blocks any re-entry. The result fields must be set before sendResult
     * reads them, and the result goes out before the dialog is dismissed.
     */
    private void userHasAcceptedGDPR(boolean isAdvertisingAccepted) {
        if (mAlreadyDismissed)
            return;

        mAlreadyDismissed = true;
        mWebView.stopLoading();
        withAdvertising = isAdvertisingAccepted;
        userAcceptedGDPR = true;
        sendResult();
        dismissAllowingStateLoss();
    }

    /**
     * Same order as acceptance, but it always reports no advertising consent and RESULT_CANCELED.
     */
    private void userHasCanceledGDPR() {
        if (mAlreadyDismissed)
            return;

        mAlreadyDismissed =true;
        mWebView.stopLoading();
        withAdvertising = false;
        userAcceptedGDPR = false;
        sendResult();
        dismissAllowingStateLoss();
    }

    /**
     * The bundle always carries ADVERTISING_ACCEPT_RESULT. The result code is RESULT_OK only after
     * acceptance.
     */
    private void sendResult() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("ADVERTISING_ACCEPT_RESULT", withAdvertising);
        int result = userAcceptedGDPR ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        resultReceiver.send(result, bundle);
    }

    /**
     * Replaces only the double-quoted exact link. With language "de" and appId "42", the quoted
     * terms prefix plus "de" becomes the same link plus "&appId=42". Links in other quotes or with
     * extra parameters are left as they are.
     */
    private String modifyTermsLink(String html) {
        if (!MRGSStringUtils.isEmpty(appId) && !MRGSStringUtils.isEmpty(html)) {
            String oldTermsLink = MATCHER_GDPR_TERMS_LINK + language;
            String appendedTermsLink = String.format("\"%s&appId=%s\"", oldTermsLink, appId);
            html = html.replace(String.format("\"%s\"", oldTermsLink), appendedTermsLink);

            String oldPrivacyLink = MATCHER_GDPR_PRIVACY_LINK + language;
            String appendedPrivacyLink = String.format("\"%s&appId=%s\"", oldPrivacyLink, appId);
            html = html.replace(String.format("\"%s\"", oldPrivacyLink), appendedPrivacyLink);
        }
        return html;
    }

    private boolean isLanguageSupported(String language) {
        if (MRGSStringUtils.isEmpty(language)) {
            return false;
        }
        // A language counts as supported only if MRGSGDPRImpl lists it for this activity; empty or
        // null is rejected before that lookup.
        return MRGSGDPRImpl.getSupportedLanguagesInternal(getActivity()).contains(language);
    }

    /**
     * Returns the first table entry whose "language" value matches, ignoring case. Entries without
     * that key default to "" and never match the language passed in here.
     */
    private Optional<MRGSMap> getTranslationForLanguage(Optional<MRGSList> mrgsList, String language) {
        if (!mrgsList.isPresent()) {
            return Optional.empty();
        }

        for (Iterator iterator = mrgsList.get().iterator(); iterator.hasNext(); ) {
            MRGSMap mrgsMap = (MRGSMap) iterator.next();
            String lang = (String) mrgsMap.get("language", "");
            if (lang.equalsIgnoreCase(language)) {
                return Optional.of(mrgsMap);
            }
        }

        return Optional.empty();
    }

    private String translateText(String html, MRGSMap mrgsMap) {
        // Translation runs only when the page has one of the two header placeholders. Each
        // placeholder then becomes its table value, or "" when the key is missing, at every place
        // it appears.
        if (html.contains(GDPR_HEADER) || html.contains(GDPR_UPDATE_HEADER)) {
            for (MRGSPair<String, String> pair : Arrays.asList(
                    new MRGSPair<>(GDPR_HEADER, "gdpr_header"),
                    new MRGSPair<>(GDPR_UPDATE_HEADER, "gdpr_update_header"),
                    new MRGSPair<>(GDPR_TEXT, "gdpr_text"),
                    new MRGSPair<>(GDPR_UPDATE_TEXT, "gdpr_update_text"),
                    new MRGSPair<>(GDPR_UPDATE_CHECKBOX, "gdpr_update_check_box"),
                    new MRGSPair<>(GDPR_ADVERTISING_TEXT, "gdpr_advertising_text"),
                    new MRGSPair<>(GDPR_ADVERTISING_CHECK_BOX, "gdpr_advertising_check_box"),
                    new MRGSPair<>(GDPR_SUBMIT_BUTTON, "gdpr_submit_button"),
                    new MRGSPair<>(GDPR_CONTINUE_BUTTON, "gdpr_continue_button")
            )) {
                html = html.replace(pair.first, withParagraph((String) mrgsMap.get(pair.second, "")));
            }
        }
        return html;
    }

    /**
     * Any failure, such as a missing asset, is logged and gives an empty Optional, which makes
     * onCreateView cancel the dialog.
     */
    private Optional<String> getGdprDataFromFile(String fileName) {
        AssetManager assetManager = getActivity().getAssets();
        try (InputStream gdprFileInputStream = assetManager.open(fileName)) {
            return Optional.ofNullable(MRGSStreamUtils.streamToString(gdprFileInputStream));
        } catch (Exception e) {
            MRGSLog.error("Can not open gdpr file", e);
        }
        return Optional.empty();
    }

    private void loadData(String gdprFileData) {
        // No base URL is given, so the page is loaded from the HTML string alone.
        mWebView.loadDataWithBaseURL(null, gdprFileData, "text/html", "utf-8", null);
    }

    /**
     * Runs the task at once on the main thread, and from any other thread posts it to the main
     * looper.
     */
    private void runOnUiThread(Runnable runnable) {
        Looper looper = Looper.getMainLooper();
        if (looper.getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            new Handler(looper).post(runnable);
        }
    }

    /**
     * Showing the spinner happens at once. Hiding it waits 50 ms and checks mInProgress again, so
     * a later setProgress(true) cancels a pending hide.
     */
    private void setProgress(boolean inProgress) {
        mInProgress = inProgress;
        if (inProgress) {
            mProgress.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.INVISIBLE);
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mInProgress) {
                        mProgress.setVisibility(View.INVISIBLE);
                        mWebView.setVisibility(View.VISIBLE);
                    }
                }
            }, 50);
        }
    }

    /**
     * Volatile because it is written in setProgress and read again in the delayed hide task.
     */
    private volatile boolean mInProgress;
    /**
     * Main-thread handler used for the delayed completion check and the posted cancellation.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private void setFullScreenMode() {
        // Hides the status and navigation bars while the layout stays stable. On KitKat and later,
        // sticky immersive mode also lets the bars hide again after a swipe reveals them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            getDialog().getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * For "ko" each translated string is wrapped in a paragraph with keep-all word breaking and no
     * margin or padding. Other languages get the text unchanged.
     */
    private String withParagraph(String text) {
        if ("ko".equals(language)) {
            return "<p style=\"word-break: keep-all; margin: 0; padding: 0;\">" + text + "</p>";
        }
        return text;
    }
}
