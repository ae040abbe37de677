/*
 * Tracks whether the user falls under CCPA and mirrors the stored opt-out preference onto a
 * privacy mediator for external SDKs. The constructor syncs the mediator once from saved state.
 * setCCPAUserPreference and reset sync it again after changing state. fetchCountyIfNeeded looks up
 * the country only while the user is not yet under CCPA, and its callback, onCountryChanged, sets
 * the flag from the region list.
 */
package games.my.mrgs.ccpa.internal;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.ccpa.MRGSCCPA;
import games.my.mrgs.ccpa.internal.privacy.PrivacyMediator;
import games.my.mrgs.gdpr.internal.CountryFetcher;
import games.my.mrgs.gdpr.internal.data.Country;

import java.util.Arrays;
import java.util.List;

public class MRGSCCPAImpl extends MRGSCCPA {

    /**
     * Matching goes through List.contains, so it relies on Country equality over both the country
     * and the region.
     */
    private static final List<Country> COUNTRIES = Arrays.asList(
            new Country("US", "VA"),
            new Country("US", "CO"),
            new Country("US", "CA"),
            new Country("US", "CT")
    );

    private final PrivacyMediator mediator;
    private final MRGSCCPAState state;

    public MRGSCCPAImpl(@NonNull Activity context) {
        state = new MRGSCCPAState(context);
        mediator = new PrivacyMediator(context);
        updateMediator();
    }

    /**
     * Preference 1 disables sharing and records that fact. Any other preference re-enables sharing
     * only if it was disabled before, so allowShareData is not called on every start. For example,
     * setting 1 and then 0 first calls preventShareData and sets the flag, then finds the flag,
     * clears it and calls allowShareData.
     */
    private void updateMediator() {
        if (getCCPAUserPreference() == 1) {
            Log.d("MRGSGDPR", "Disabling all external SDKs CCPA settings");
            state.setDisabledExternalSDKs(true);
            mediator.preventShareData();
        } else if (state.hasDisabledExternalSDKs()) {
            Log.d("MRGSGDPR", "Enabling all external SDKs CCPA settings");
            state.setDisabledExternalSDKs(false);
            mediator.allowShareData();
        }
    }

    @Override
    public boolean isUnderCCPA() {
        return state.isUnderCCPA();
    }

    @Override
    public int getCCPAUserPreference() {
        return state.getCCPAPreference();
    }

    @Override
    public void setCCPAUserPreference(int userPref) {
        state.setCCPAPreference(userPref);
        updateMediator();
    }

    public void fetchCountyIfNeeded() {
        if (!isUnderCCPA()) {
            // The fetch result goes to onCountryChanged through a method reference.
            CountryFetcher.fetchCountry(this::onCountryChanged);
        } else {
            Log.d("MRGSGDPR", "Skip fetch a country cause: User already under CCPA");
        }
    }

    public void onCountryChanged(@Nullable Country country) {
        if (country != null) {
            Log.d("MRGSGDPR", String.format("Received country and region info for CCPA - country: %s, region: %s", country.getCountry(), country.getRegion()));
            // A null country leaves the flag untouched. A country outside the list sets it to
            // false.
            state.setUnderCCPA(isRequiredCountry(country));
        }
    }

    private boolean isRequiredCountry(@NonNull Country country) {
        return COUNTRIES.contains(country);
    }

    @MainThread
    public void reset() {
        // Clears the state first, so updateMediator decides from the cleared preference and flag.
        state.clear();
        updateMediator();
    }
}
