package com.ralronia.aegis.core.meta;

import android.content.Context;

import com.ralronia.aegis.core.manifest.LocalStore;
import com.ralronia.aegis.core.messages.ErrorMsgProvider;

/**
 * Makes a language fetch request
 */
public final class LanguageFetcher {

    public final Context context;
    /**
     * Created during field initialisation, before context is assigned; this is fine because
     * Callback reads fetcher.context only when a response arrives.
     */
    public final Callback callback = new Callback(this);

    public LanguageInfo language;

    /**
     * Fetches a {@link LanguageInfo language} from server.
     *
     * @param language  language to fetch
     */
    public void fetchLanguage(LanguageInfo language) {
        // Stored before the request starts and read again in storeLanguage, so a second fetch
        // before the first completes stores both responses under the later language.
        this.language = language;
        String url = "https://meta.vendor.example/api/meta/language/" + language.getCode();
        new HttpDataLoader(context).start(url, HttpDataLoader.HttpMethod.GET, "LanguageFetcher", callback);
    }

    public void storeLanguage(Context context, String response) {
        // Messages and direction are loaded before the language is saved, both from the same
        // response string.
        ErrorMsgProvider.getInstance(context).loadErrorMessages(context, response, language.getPath());
        ErrorMsgProvider.getInstance(context).loadDirection(context, response);
        LocalStore.getInstance(context).saveLanguage(language);
    }

    /**
     * Creates a new language fetch instance
     *
     * @param context  provided context
     */
    public LanguageFetcher(Context context) {
        this.context = context;
    }

}
