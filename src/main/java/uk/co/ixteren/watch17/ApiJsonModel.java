/*
 * Holds one posted message for Gson: client, type, timestamp, position and an array of sensor
 * readings go out, and reply is read back from the server's answer.
 */
package uk.co.ixteren.watch17;

public class ApiJsonModel {
    private String clientId;
    private String msgType;
    private String posTimestamp;
    private String posLongitude;
    private String posLatitude;

    private SensorValue[] sensors = null;
    private String reply;

    /**
     * Latitude comes before longitude in the parameter list, unlike the field order.
     */
    public ApiJsonModel(String clientId, String msgType, String posTimestamp, String posLatitude, String posLongitude, SensorValue[] sensors) {
        this.clientId = clientId;
        this.msgType = msgType;
        this.posTimestamp = posTimestamp;
        this.posLongitude = posLongitude;
        this.posLatitude = posLatitude;
        this.sensors = sensors;
    }

    public String getReply() {
        return reply;
    }
}
