/*
 * Holds one sensor reading as three strings: its type, value and timestamp.
 */
package uk.co.ixteren.watch17;

public class SensorValue {
    String type;
    String value;
    String timestamp;

    public SensorValue(String type, String value, String timestamp) {
        this.type = type;
        this.value = value;
        this.timestamp = timestamp;
    }
}
