package games.my.mrgs.gdpr.internal;

import android.content.Context;

import games.my.mrgs.gdpr.R;

final class VersionHandler {
    private final Context context;

    VersionHandler(Context context) {
        this.context = context;
    }

    /**
     * The current agreement version (a unix time), shipped as the gdpr_agreement_version resource.
     */
    int getAgreementVersion() {
        return context.getResources().getInteger(R.integer.gdpr_agreement_version);
    }
}
