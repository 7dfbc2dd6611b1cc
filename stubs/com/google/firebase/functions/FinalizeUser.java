/*
 * Small working replacement of the Firebase Functions library (callable functions) for this
 * project (the real library is not served by any registry). It is not the real firebase-functions:
 * nothing reaches a server; the project's one function, finalizeUser, runs here in the process
 * against the Firestore replacement.
 */
package com.google.firebase.functions;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The "finalizeUser" function, called at the end of the intro. For the user it writes the profile,
 * the preferences (school year from the request, default grading system and organizer time, no
 * timetable), one subject per requested subject and, last, the users document that marks the intro
 * as done with the free licence.
 *
 * Request: name (String, optional), subjects (list of {name, color}), language (not used here),
 * year ({start: epoch millis, periods: [{date: epoch millis}, ...]}). Answer: {success: true}.
 */
class FinalizeUser {

    private FinalizeUser() {
    }

    static Object run(String uid, Map<?, ?> request) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();

        Object name = request.get("name");

        Map<String, Object> profile = new HashMap<>();
        profile.put("owner", uid);
        profile.put("name", name != null ? name : "");

        // The year arrives as epoch millis; Preference reads Timestamps.
        Map<?, ?> requestYear = (Map<?, ?>) request.get("year");
        List<Object> periods = new ArrayList<>();
        for (Object requestPeriod : (List<?>) requestYear.get("periods")) {
            Map<String, Object> period = new HashMap<>();
            period.put("date", timestamp(((Map<?, ?>) requestPeriod).get("date")));
            periods.add(period);
        }
        Map<String, Object> year = new HashMap<>();
        year.put("start", timestamp(requestYear.get("start")));
        year.put("periods", periods);

        Map<String, Object> preferences = new HashMap<>();
        preferences.put("owner", uid);
        preferences.put("year", year);
        preferences.put("gradingSystem", "0_10");
        preferences.put("time_required", 1800L);
        preferences.put("timetable", null);

        db.collection("profiles").document(uid).set(profile);
        db.collection("preferences").document(uid).set(preferences);

        // Same fields as a subject created in SubjectActivity.
        for (Object requestSubject : (List<?>) request.get("subjects")) {
            Map<?, ?> subjectData = (Map<?, ?>) requestSubject;
            Map<String, Object> subject = new HashMap<>();
            subject.put("name", subjectData.get("name"));
            subject.put("colorID", subjectData.get("color"));
            subject.put("bonus", 0L);
            subject.put("notes", "");
            subject.put("abbreviation", "");
            subject.put("teacherName", "");
            subject.put("teacherContact", "");
            subject.put("owner", uid);
            subject.put("parent", null);
            subject.put("active", true);
            subject.put("added", FieldValue.serverTimestamp());
            subject.put("version", 1L);
            db.collection("subjects").add(subject);
        }

        Map<String, Object> user = new HashMap<>();
        user.put("owner", uid);
        user.put("intro", true);
        user.put("license", "Free");
        db.collection("users").document(uid).set(user);

        Map<String, Object> answer = new HashMap<>();
        answer.put("success", true);
        return answer;
    }

    private static Timestamp timestamp(Object epochMillis) {
        return new Timestamp(new Date(((Number) epochMillis).longValue()));
    }
}
