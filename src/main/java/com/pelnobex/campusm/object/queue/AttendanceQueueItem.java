/*
 * Plain data carrier for one check-in with no behaviour. BeaconHelper.attemptCheckin serialises it
 * with Gson, whose field names become the JSON keys the server receives.
 */
package com.pelnobex.campusm.object.queue;

/** One attendance check-in, sent to the server as JSON. */
public class AttendanceQueueItem {

    /**
     * The fields are package-private and unannotated, so renaming any of them changes the JSON key
     * that is sent.
     */
    String profileId;
    String personId;
    String orgCode;
    int type;
    long checkinDate;
    int source;
    String locCode;
    String deviceToken;
    double latitude;
    double longitude;
    String eventRef;
    long startDate;
    long endDate;
    String desc1;
    boolean manual;
    boolean beacon;
    long expiry;
    /**
     * BeaconReceiverTest expects accuracy -1, with latitude and longitude 0.0, for a check-in made
     * from a broadcast.
     */
    int accuracy;
    String locationDesc;
    String className;
    long classStart;
    long classEnd;
    /**
     * sent, attempts and response are serialised too, since Gson includes every non-transient
     * field.
     */
    boolean sent;
    int attempts;
    String response;

    /**
     * Assigns every argument exactly as given; nothing is validated or defaulted.
     */
    public AttendanceQueueItem(String profileId, String personId, String orgCode, int type,
                               long checkinDate, int source, String locCode, String deviceToken,
                               double latitude, double longitude, String eventRef, long startDate,
                               long endDate, String desc1, boolean manual, boolean beacon,
                               long expiry, int accuracy, String locationDesc, String className,
                               long classStart, long classEnd, boolean sent, int attempts,
                               String response) {
        this.profileId = profileId;
        this.personId = personId;
        this.orgCode = orgCode;
        this.type = type;
        this.checkinDate = checkinDate;
        this.source = source;
        this.locCode = locCode;
        this.deviceToken = deviceToken;
        this.latitude = latitude;
        this.longitude = longitude;
        this.eventRef = eventRef;
        this.startDate = startDate;
        this.endDate = endDate;
        this.desc1 = desc1;
        this.manual = manual;
        this.beacon = beacon;
        this.expiry = expiry;
        this.accuracy = accuracy;
        this.locationDesc = locationDesc;
        this.className = className;
        this.classStart = classStart;
        this.classEnd = classEnd;
        this.sent = sent;
        this.attempts = attempts;
        this.response = response;
    }
}
