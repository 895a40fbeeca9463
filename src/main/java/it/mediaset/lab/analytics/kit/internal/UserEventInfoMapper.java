/*
 * Turns each user state from the SDK context's user stream into a UserEventInfo and keeps the
 * latest one in a BehaviorSubject. The constructor subscribes once. fillUserData maps a logged-in
 * profile to coded values (a gender letter, a hashed email, an age-range letter) and any other
 * state to empty strings marked "no-loggato". Consumers read the values through userEventInfo(),
 * which suppresses consecutive equal values.
 */
package it.mediaset.lab.analytics.kit.internal;

import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import it.mediaset.lab.sdk.Optional;
import it.mediaset.lab.sdk.RTILabSDK;
import it.mediaset.lab.sdk.SdkUtils;
import it.mediaset.lab.sdk.UserEvent;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UserEventInfoMapper {

    private static final String TAG = "UserEventInfoMapper";

    /**
     * Birth dates are expected as day-month-year, e.g. "05-03-1990".
     */
    private final DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

    /**
     * Starts out holding an empty Optional, so a subscriber gets a value at once, even before any
     * user event arrives.
     */
    private final BehaviorSubject<Optional<UserEventInfo>> userEventInfoSubject = BehaviorSubject.createDefault(Optional.empty());

    public UserEventInfoMapper() {
        // ignoreElements hides each mapped value from this subscriber, which only logs completion
        // or error. Values reach consumers only through the subject fed in doOnNext.
        RTILabSDK.getRTILabContext().user()
                .map(this::fillUserData)
                .doOnNext(userEventInfo -> userEventInfoSubject.onNext(Optional.ofNullable(userEventInfo)))
                .ignoreElements()
                .subscribe(
                        () -> Log.d(TAG, "UserEventInfoMapper: "),
                        e -> Log.e(TAG, "UserEventInfoMapper: ", e));
    }

    public Observable<Optional<UserEventInfo>> userEventInfo() {
        // distinctUntilChanged relies on UserEventInfo.equals, so re-mapping an unchanged user
        // emits nothing new.
        return userEventInfoSubject.distinctUntilChanged();
    }

    private UserEventInfo fillUserData(UserEvent userEvent) {
        String gender;
        boolean hasProfilingConsent;
        String userLoggedIn;
        String uid;
        String province;
        String email;
        String ageRange;

        // Profile data is used only when the state is LOGGED_IN and a profile exists. Otherwise
        // the user is treated as anonymous.
        if (userEvent.state() == UserEvent.State.LOGGED_IN && userEvent.profile() != null) {
            if (!TextUtils.isEmpty(userEvent.profile().gender())) {
                // Case-sensitive coding: "f" becomes "b", and any other non-empty value becomes
                // "a". For example, "m" gives "a", and so does "F".
                gender = "f".equals(userEvent.profile().gender()) ? "b" : "a";
            } else {
                gender = "";
            }
            hasProfilingConsent = userEvent.profile().isProfilingConsentGranted();
            uid = userEvent.profile().uid();
            province = userEvent.profile().city();
            // A non-empty email is stored only as the output of SdkUtils.encryptSHA256. An empty
            // or null email gives an empty string.
            email = !TextUtils.isEmpty(userEvent.profile().email()) ?
                    SdkUtils.encryptSHA256(userEvent.profile().email()) :
                    "";
            // An empty birth date skips parsing. An unparseable one also yields "" inside
            // getAgeRange.
            ageRange = TextUtils.isEmpty(userEvent.profile().birthDate()) ?
                    "" :
                    getAgeRange(userEvent.profile().birthDate());
            userLoggedIn = "loggato";
        } else {
            gender = "";
            hasProfilingConsent = false;
            uid = "";
            province = "";
            email = "";
            ageRange = "";
            userLoggedIn = "no-loggato";
        }

        // Starts from the previous value's builder when there is one. Because all seven setters
        // are called, the result still depends only on userEvent.
        return getUserEventInfoBuilder()
                .encryptedEmail(email)
                .userAgeRange(ageRange)
                .userGender(gender)
                .userLoggedIn(userLoggedIn)
                .userUid(uid)
                .userProvince(province)
                .hasProfilingConsent(hasProfilingConsent)
                .build();
    }

    private UserEventInfo.Builder getUserEventInfoBuilder() {
        // Reuses the last stored value only when the subject holds a present Optional. Otherwise
        // it starts a fresh builder with consent false.
        if (userEventInfoSubject != null && userEventInfoSubject.hasValue() && userEventInfoSubject.getValue() != null && userEventInfoSubject.getValue().isPresent()) {
            return userEventInfoSubject.getValue().get().toBuilder();
        } else {
            return UserEventInfo.builder();
        }
    }

    private String getAgeRange(String stringDateBith) {
        final Date dateBith;
        try {
            // A ParseException yields "" rather than an error, so a malformed date leaves the age
            // range blank without breaking the user stream.
            dateBith = this.dateFormat.parse(stringDateBith);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }

        Calendar today = Calendar.getInstance();

        Calendar dateOfBirth = Calendar.getInstance();
        dateOfBirth.setTime(dateBith);
        // The year difference is reduced by one when this year's birthday has not yet come. For
        // example, a birth date of 20-06-2000 on 10-03-2024 gives 24, March comes before June, so
        // the age is 23 and the range is "c".
        int age = today.get(Calendar.YEAR) - dateOfBirth.get(Calendar.YEAR);

        if (today.get(Calendar.MONTH) < dateOfBirth.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == dateOfBirth.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dateOfBirth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }

        String range;
        // Range letters by age: a <11, b 11–17, c 18–24, d 25–34, e 35–44, f 45–54, g 55–74, h 75
        // and over.
        if (age < 11) {
            range = "a"; // <11 anni
        } else if (age < 18) {
            range = "b";
        } else if (age < 25) {
            range = "c";
        } else if (age < 35) {
            range = "d";
        } else if (age < 45) {
            range = "e";
        } else if (age < 55) {
            range = "f";
        } else if (age < 75) {
            range = "g";
        } else {
            range = "h";
        }

        return range;
    }

}
