package zalvotia.net.cn.iMultimeterLibrary.entity;

/**
 * One reading as listed and exported: its value text, unit label and time.
 */
public class BleData {
    private String value;
    private String type;
    private String time;

    public BleData(String value, String type, String time) {
        this.value = value;
        this.type = type;
        this.time = time;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public String getTime() {
        return time;
    }

    /**
     * One line of the text export: number, value, unit and time, separated by tabs.
     */
    public String printLine(int number) {
        return number + "\t" + value + "\t" + type + "\t" + time;
    }

    @Override
    public String toString() {
        return "BleData{value='" + value + "', type='" + type + "', time='" + time + "'}";
    }
}
